/*
 * Exposes the engine parameters of a distributed table, which the parent class parses from the
 * DDL, as lazily computed values: the cluster name at position 0, the local table name at position
 * 2 and the sharding expression at position 3. The sharding column names and both Optional views
 * are derived from that expression.
 */
package com.bytedance.bytehouse.ce

import java.util.{Optional => JOption}

import scala.util.Try

import com.bytedance.bytehouse.clickhouse.AbstractClickHouseTableDdlInfo
import com.bytedance.bytehouse.clickhouse.ClickHouseExpr
import com.bytedance.bytehouse.clickhouse.SupportedDdlClauseClusterBy

final class CeDistributedTableDdlInfo(ddl: String)
    extends AbstractClickHouseTableDdlInfo(ddl)
    with SupportedDdlClauseClusterBy {

  @transient
  lazy val clusterName: String = engineParameters(0)

  @transient
  lazy val localTableName: String = engineParameters(2)

  // The sharding key is optional; an absent fourth engine parameter yields "".
  @transient
  lazy val exprSharding: String = Try {
    engineParameters(3)
  }.getOrElse("")

  @transient
  lazy val colNamesSharding: Array[String] = {
    // This is computed from exprSharding, so when the sharding key is missing the extractor
    // receives the empty string.
    ClickHouseExpr.extractVariables(exprSharding).toArray
  }

  @transient
  lazy val optionalExprSharding: JOption[String] = {
    AbstractClickHouseTableDdlInfo.toOptional(exprSharding)
  }

  @transient
  lazy val optionalColNamesSharding: JOption[String] = {
    AbstractClickHouseTableDdlInfo.toOptional(colNamesSharding)
  }
}
