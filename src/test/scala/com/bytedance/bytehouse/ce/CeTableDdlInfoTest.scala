/*
 * Tests the DDL info that pairs a distributed table's CREATE statement with its local table's. It
 * checks values read from each: the cluster, local table and sharding expression from the
 * Distributed engine, and the engine, clauses, key columns and settings from the local DDL. It
 * also checks empty results when clauses are absent, and equality that ignores layout.
 */
package com.bytedance.bytehouse.ce

import java.util.Optional

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CeTableDdlInfoTest {

  private val distributedDdl =
    """CREATE TABLE db.events (`id` UInt64, `day` Date, `name` String)
      |ENGINE = Distributed('main_cluster', 'db', 'events_local', cityHash64(id))""".stripMargin

  /**
   * The DEFAULT literal holds ORDER BY text, so the expected sort columns show that text inside a
   * string is not read as a clause.
   */
  private val localDdl =
    """CREATE TABLE db.events_local (`id` UInt64, `day` Date, `name` String DEFAULT 'ORDER BY x')
      |ENGINE = ReplicatedMergeTree('/clickhouse/tables/{shard}/events', '{replica}')
      |PARTITION BY toYYYYMM(day)
      |ORDER BY (id, name)
      |PRIMARY KEY id
      |UNIQUE KEY (id, day)
      |SETTINGS index_granularity = 8192, storage_policy = 'hot'""".stripMargin

  private def info(distributed: String = distributedDdl, local: String = localDdl) =
    new CeTableDdlInfo(new CeDistributedTableDdlInfo(distributed), new CeLocalTableDdlInfo(local))

  @Test
  def answersFromBothDdls(): Unit = {
    val ddl = info()
    assertEquals("main_cluster", ddl.clusterName)
    assertEquals("events_local", ddl.localTableName)
    assertEquals("cityHash64(id)", ddl.exprSharding)
    assertEquals("ReplicatedMergeTree", ddl.engineName)

    assertEquals("PARTITION BY toYYYYMM(day)", ddl.clausePartitionBy)
    assertArrayEquals(Array[AnyRef]("id", "name"), ddl.colNamesOrderBy.toArray[AnyRef])
    // The unique key comes back as column names joined by a comma without spaces.
    assertEquals(Optional.of("id,day"), ddl.optionalColNamesUniqueKey)
    assertEquals("hot", ddl.settings.get("storage_policy"))
    // Setting keys keep their DDL order.
    assertArrayEquals(Array[AnyRef]("index_granularity", "storage_policy"), ddl.settingKeys.toArray[AnyRef])
  }

  @Test
  def absentShardingKeyAndClausesAreEmpty(): Unit = {
    val ddl = info(
      distributed = "CREATE TABLE db.t (a Int32) ENGINE = Distributed('c', 'db', 't_local')",
      local = "CREATE TABLE db.t_local (a Int32) ENGINE = MergeTree ORDER BY tuple()")
    assertEquals(Optional.empty(), ddl.optionalShardingExpr)
    assertEquals(0, ddl.colNamesOrderBy.length)
    assertEquals(Optional.empty(), ddl.optionalClauseUniqueKey)
  }

  @Test
  def equalDdlsGiveEqualHashCodes(): Unit = {
    // Extra indentation after each line break must not change equality or hash code, while a
    // changed setting value must.
    val reformatted = info(local = localDdl.replace("\n", "\n    "))
    assertEquals(info(), reformatted)
    assertEquals(info().hashCode(), reformatted.hashCode())
    assertNotEquals(info(), info(local = localDdl.replace("8192", "4096")))
  }
}
