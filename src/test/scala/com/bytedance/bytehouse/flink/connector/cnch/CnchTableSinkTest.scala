/*
 * Drives the cnch and bytehouse-cdw table connectors through Flink SQL INSERT statements and
 * checks the rows that reach the server. One test writes through both connector names into the
 * same table. Another replays a changelog of inserts, an update and a delete into tables keyed by
 * a Flink primary key, by a server-side UNIQUE KEY, or by both plus a named sink mode. A sink mode
 * the connector refuses is checked last.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.flink.connector.cnch.SinkTestSupport._
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment
import org.apache.flink.table.api.{DataTypes, Schema}
import org.apache.flink.types.{Row, RowKind}
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class CnchTableSinkTest {

  private val env = StreamExecutionEnvironment.getExecutionEnvironment.setParallelism(1)
  private val tEnv = StreamTableEnvironment.create(env)

  /**
   * Declares a Flink table over the server table. extra is appended after the shared options, so
   * it must start with a comma. key is spliced into the column list, for example ", PRIMARY KEY
   * (id) NOT ENFORCED".
   */
  private def declare(name: String, connector: String, table: String, extra: String = "", key: String = ""): Unit =
    tEnv.executeSql(s"CREATE TABLE $name (id INT, name VARCHAR(3)$key) WITH ('connector' = '$connector', " +
      s"'table-name' = '$table', $connectorOptions$extra)")

  @Test
  def insertsThroughBothConnectors(): Unit = {
    createTable("plain")
    declare("plain", "cnch", "plain")
    declare("cdw", "bytehouse-cdw", "plain")
    tEnv.executeSql("INSERT INTO plain VALUES (1, 'a'), (2, 'b')").await()
    tEnv.executeSql("INSERT INTO cdw VALUES (3, 'c')").await()
    assertEquals(Seq("1:a", "2:b", "3:c"), rows("plain"))
  }

  @Test
  def upsertsUpdatesAndDeletes(): Unit = {
    // Ids 1 and 3 end up live: 1 is updated from a to c, 2 is inserted and then deleted, and 3 is
    // inserted.
    val changes = tEnv.fromChangelogStream(env.fromData(
      Row.ofKind(RowKind.INSERT, Int.box(1), "a"), Row.ofKind(RowKind.INSERT, Int.box(2), "b"),
      Row.ofKind(RowKind.UPDATE_BEFORE, Int.box(1), "a"), Row.ofKind(RowKind.UPDATE_AFTER, Int.box(1), "c"),
      Row.ofKind(RowKind.DELETE, Int.box(2), "b"), Row.ofKind(RowKind.INSERT, Int.box(3), "d")),
      Schema.newBuilder().column("f0", DataTypes.INT().notNull()).column("f1", DataTypes.STRING()).build())
    tEnv.createTemporaryView("changes", changes)

    createTable("keyed")
    declare("keyed", "cnch", "keyed", key = ", PRIMARY KEY (id) NOT ENFORCED")
    tEnv.executeSql("INSERT INTO keyed SELECT * FROM changes").await()
    // With a Flink primary key, the update replaces 1:a and the delete removes id 2.
    assertEquals(Seq("1:c", "3:d"), rows("keyed"))

    createTable("uniquely_keyed", "UNIQUE KEY id")
    declare("uniquely_keyed", "cnch", "uniquely_keyed")
    tEnv.executeSql("INSERT INTO uniquely_keyed SELECT * FROM changes").await()
    // With no Flink primary key, the server-side UNIQUE KEY alone still gives the same two rows.
    assertEquals(Seq("1:c", "3:d"), rows("uniquely_keyed"))

    createTable("flagged", "UNIQUE KEY id")
    declare("flagged", "cnch", "flagged", ", 'sink.mode' = 'upsert-no-delete'", ", PRIMARY KEY (id) NOT ENFORCED")
    tEnv.executeSql("INSERT INTO flagged SELECT * FROM changes").await()
    // The upsert-no-delete mode ignores the DELETE, so 2:b survives next to the updated row.
    assertEquals(Seq("1:c", "2:b", "3:d"), rows("flagged"))
  }

  @Test
  def rejectsUnsupportedSinkMode(): Unit = {
    createTable("deleting")
    declare("deleting", "cnch", "deleting", ", 'sink.mode' = 'delete-only'")
    // The delete-only mode is rejected by executeSql itself, before any await.
    assertThrows(classOf[IllegalArgumentException], () => tEnv.executeSql("INSERT INTO deleting VALUES (4, 'd')"))
  }
}
