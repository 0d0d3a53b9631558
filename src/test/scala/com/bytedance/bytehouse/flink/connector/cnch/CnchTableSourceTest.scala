/*
 * Checks reading through the cnch connector: a full scan, a scan with a filter condition, and
 * lookup joins. Lookups run in both sync and async form against an unbatched table, a batch-size
 * table and a size-strategy table. A cache hit after the underlying row is deleted is also
 * checked. A second test writes a TIMESTAMP_LTZ value and reads it back by scan and by lookup
 * join.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import scala.collection.JavaConverters._

import com.bytedance.bytehouse.flink.connector.cnch.SinkTestSupport._
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.CnchJdbcConnection.executeSql
import org.apache.flink.table.api.{EnvironmentSettings, TableEnvironment}
import org.apache.flink.table.functions.ScalarFunction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CnchTableSourceTest {

  private val tEnv = TableEnvironment.create(EnvironmentSettings.inStreamingMode())

  /**
   * Renders the first two columns of each row as "a:b" and sorts the strings. The checks therefore
   * do not depend on the order in which splits or async lookups return rows.
   */
  private def query(sql: String): Seq[String] =
    tEnv.executeSql(sql).collect().asScala.map(row => s"${row.getField(0)}:${row.getField(1)}").toList.sorted

  @Test
  def scansAndLookupJoins(): Unit = {
    createTable("dims")
    // The lookup cache allows 10 rows, more than the five inserted, so every dimension row can
    // stay cached for the later cache check.
    tEnv.executeSql(s"CREATE TABLE dims (id INT, name STRING) WITH ('connector' = 'cnch', 'table-name' = 'dims', " +
      s"'scan.max-split-size' = '2', 'lookup.cache.max-rows' = '10', $connectorOptions)")
    tEnv.executeSql("INSERT INTO dims VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, 'd'), (5, 'e')").await()
    assertEquals(Seq("1:a", "2:b", "3:c", "4:d", "5:e"), query("SELECT * FROM dims"))
    // The LIKE table inherits dims' columns and connector options and adds only the option given.
    tEnv.executeSql(s"CREATE TABLE filtered WITH ('scan.filter-condition' = 'id > 3') LIKE dims")
    assertEquals(Seq("4:d", "5:e"), query("SELECT * FROM filtered"))
    tEnv.executeSql(s"CREATE TABLE batched WITH ('lookup.batch.max-size' = '3') LIKE dims")
    tEnv.executeSql(s"CREATE TABLE sized WITH ('lookup.batch.max-size' = '9', 'lookup.batch.strategy' = 'size') LIKE dims")

    // Probe ids 1, 3, 3 and 9 cover a hit, a repeated key and a miss. The LEFT JOIN keeps 9 with a
    // null name.
    tEnv.executeSql("CREATE VIEW probes AS SELECT id, PROCTIME() AS proc FROM (VALUES (1), (3), (3), (9)) AS v(id)")
    def joined(probes: String, table: String, async: Boolean) = query(
      s"SELECT /*+ LOOKUP('table' = 'd', 'async' = '$async') */ p.id, d.name FROM $probes AS p " +
        s"LEFT JOIN $table FOR SYSTEM_TIME AS OF p.proc AS d ON p.id = d.id")
    // Six combinations, sync and async for each of the three lookup tables, must all give the same
    // rows.
    for (async <- Seq(false, true); table <- Seq("dims", "batched", "sized"))
      assertEquals(Seq("1:a", "3:c", "3:c", "9:null"), joined("probes", table, async))

    // The second probe deletes its row first: the cache answers it.
    tEnv.createTemporarySystemFunction("forget", classOf[CnchTableSourceTest.Forget])
    assertEquals(Seq("3:c", "3:c"),
      joined("(SELECT forget(id, n) AS id, PROCTIME() AS proc FROM (VALUES (3, 1), (3, 2)) AS v(id, n))", "dims", async = false))
  }

  @Test
  def readsLocalTimeZoneTimestamps(): Unit = {
    executeSql("DROP TABLE IF EXISTS sinks.times")(connection)
    executeSql("CREATE TABLE sinks.times (id Int32, ts DateTime64(3)) ENGINE = CnchMergeTree ORDER BY id")(connection)
    tEnv.executeSql(s"CREATE TABLE times (id INT, ts TIMESTAMP_LTZ(3)) WITH ('connector' = 'cnch', 'table-name' = 'times', $connectorOptions)")
    tEnv.executeSql("INSERT INTO times VALUES (1, TO_TIMESTAMP_LTZ(1700000000123, 3))").await()
    // The same instant written with TO_TIMESTAMP_LTZ is expected back in UTC, both from the scan
    // and from the lookup join.
    assertEquals(Seq("1:2023-11-14T22:13:20.123Z"), query("SELECT * FROM times"))
    assertEquals(Seq("1:2023-11-14T22:13:20.123Z"), query("SELECT p.id, d.ts FROM (SELECT 1 AS id, PROCTIME() AS proc) AS p " +
      "JOIN times FOR SYSTEM_TIME AS OF p.proc AS d ON p.id = d.id"))
  }
}

object CnchTableSourceTest {
  /**
   * Returns id unchanged, but on the call with n == 2 it first deletes that id from sinks.dims.
   * Marking it non-deterministic keeps the planner from evaluating it once over the literal VALUES
   * rows.
   */
  class Forget extends ScalarFunction {
    def eval(id: Int, n: Int): Int = {
      if (n == 2) connection().createStatement().execute(s"DELETE FROM sinks.dims WHERE id = $id")
      id
    }
    override def isDeterministic: Boolean = false
  }
}
