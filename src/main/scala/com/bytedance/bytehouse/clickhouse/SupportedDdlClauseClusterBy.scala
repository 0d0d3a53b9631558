/*
 * Adds the CLUSTER BY clause lookup to any DDL parser it is mixed into.
 */
package com.bytedance.bytehouse.clickhouse

trait SupportedDdlClauseClusterBy {
  this: AbstractClickHouseTableDdlInfo =>

  def clauseClusterBy: String = clause(AbstractClickHouseTableDdlInfo.ClusterBy)
}
