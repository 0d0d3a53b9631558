package com.bytedance.bytehouse.clickhouse

/**
 * The CLUSTER BY clause of a table's DDL, e.g. "CLUSTER BY id INTO 8 BUCKETS".
 */
trait SupportedDdlClauseClusterBy {
  this: AbstractClickHouseTableDdlInfo =>

  def clauseClusterBy: String = clause(AbstractClickHouseTableDdlInfo.ClusterBy)
}
