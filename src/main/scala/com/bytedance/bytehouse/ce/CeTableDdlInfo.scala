/*
 * Pairs the DDL details of a distributed table with those of its local table and exposes one
 * accessor surface over both. Cluster, local table name and sharding are read from the distributed
 * part. Engine, partition, ordering, primary key, unique key and settings are read from the local
 * part. Each accessor forwards straight to the held object, so its result is whatever that object
 * returns at call time.
 */
package com.bytedance.bytehouse.ce

final class CeTableDdlInfo(
  private[this] val distributed: CeDistributedTableDdlInfo,
  private[this] val local: CeLocalTableDdlInfo
) {
  /**
   * Combines the two parts' own hash codes as 31 * distributed.hashCode + local.hashCode, so the
   * order of the parts matters.
   */
  override def hashCode(): Int = 31 * distributed.hashCode() + local.hashCode()

  /**
   * Equality compares only the single-line DDL text of both parts, not the held objects
   * themselves.
   */
  override def equals(obj: Any): Boolean = {
    obj match {
      case that: CeTableDdlInfo =>
        ((distributedDdl == that.distributedDdl)
          && (localDdl == that.localDdl))
      // Any other type, null included, is never equal.
      case _ => false
    }
  }

  /**
   * One-line form of the distributed table's DDL; equals compares this string.
   */
  def distributedDdl: String = distributed.singleLineDdl

  /**
   * One-line form of the local table's DDL; equals compares this string too.
   */
  def localDdl: String = local.singleLineDdl

  // ------------------- Local table related ------------------------------

  def engineName: String = local.engineName

  /**
   * Cluster name and local table name both come from the distributed part, not from the local one.
   */
  def clusterName: String = distributed.clusterName

  def localTableName: String = distributed.localTableName

  // ------------------- Local table related (END) ------------------------------

  // ------------------- Sharding related ------------------------------
  def exprSharding: String = distributed.exprSharding

  def colNamesSharding: Array[String] = distributed.colNamesSharding

  /**
   * No result type is declared here, so it is inferred from the distributed part's member; the
   * same holds for the other optional accessors.
   */
  def optionalShardingExpr = distributed.optionalExprSharding

  def optionalColNamesSharding = distributed.optionalColNamesSharding

  // ------------------- Sharding related (END) ------------------------------

  // ------------------- Partition related ------------------------------
  def clausePartitionBy: String = local.clausePartitionBy

  def exprPartitionBy: String = local.exprPartitionBy

  def colNamesPartitionBy: Array[String] = local.colNamesPartitionBy

  /**
   * Partition accessors come in three forms: full clause, bare expression and column names, each
   * with an optional variant.
   */
  def optionalClausePartitionBy = local.optionalClausePartitionBy

  def optionalExprPartitionBy = local.optionalExprPartitionBy

  def optionalColNamesPartitionBy = local.optionalColNamesPartitionBy

  // ------------------- Partition related (END) ------------------------------

  // ------------------- Order by related ------------------------------
  def clauseOrderBy: String = local.clauseOrderBy

  def exprOrderBy: String = local.exprOrderBy

  def colNamesOrderBy: Array[String] = local.colNamesOrderBy

  // ------------------- Order by related (END) ------------------------------

  // ------------------- Primary key related ------------------------------
  def clausePrimaryKey: String = local.clausePrimaryKey

  def exprPrimaryKey: String = local.exprPrimaryKey

  def colNamesPrimaryKey: Array[String] = local.colNamesPrimaryKey

  /**
   * Primary key accessors follow the same clause, expression and column-name pattern, all read
   * from the local part.
   */
  def optionalClausePrimaryKey = local.optionalClausePrimaryKey

  def optionalExprPrimaryKey = local.optionalExprPrimaryKey

  def optionalColNamesPrimaryKey = local.optionalColNamesPrimaryKey

  // ------------------- Primary key related (END) ------------------------------

  // ------------------- Unique key related ------------------------------
  def clauseUniqueKey: String = local.clauseUniqueKey

  def exprUniqueKey: String = local.exprUniqueKey

  def colNamesUniqueKey: Array[String] = local.colNamesUniqueKey

  /**
   * Unique key accessors also come from the local part, each with an optional variant.
   */
  def optionalClauseUniqueKey = local.optionalClauseUniqueKey

  def optionalExprUniqueKey = local.optionalExprUniqueKey

  def optionalColNamesUniqueKey = local.optionalColNamesUniqueKey

  // ------------------- Unique key related (END) ------------------------------

  // ------------------- Settings related ------------------------------
  def clauseSettings: String = local.clauseSettings

  def exprSettings: String = local.exprSettings

  def optionalClauseSettings = local.optionalClauseSettings

  def optionalExprSettings = local.optionalExprSettings

  /**
   * The settings map keeps the Java map type that the local part returns.
   */
  def settings: java.util.Map[String, String] = local.settings

  /**
   * Setting names alone, as an array, taken from the local part.
   */
  def settingKeys: Array[String] = local.settingKeys

  // ------------------- Settings related (END) ------------------------------
}
