/*
 * Builds ClickHouse SQL statements as strings, putting database, table, column and clause text in
 * as given. CREATE TABLE takes its engine from an implicit TableEngineType in the caller's scope.
 * Both public create methods go through one private builder, which differs only in the leading
 * keywords. CreateTableClauseSettings renders the clauses that follow ENGINE. The select lists for
 * SELECT and INSERT ... SELECT come from the inherited selectList.
 */
package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.{CreateTableClauseSettings, WhereClauseSetting}
import com.bytedance.bytehouse.table.SqlUtilsBase
import com.bytedance.bytehouse.table.TableSchema.{BasicTableSchema, BasicTableSchemaOps}

object ClickHouseSqlUtils extends SqlUtilsBase {

  /**
   * Engines a CREATE statement can name; name is the text written after ENGINE =.
   */
  object TableEngineTypes {

    sealed abstract class TableEngineType(val name: String)

    case object MergeTree extends TableEngineType("MergeTree")

    case object CnchMergeTree extends TableEngineType("CnchMergeTree")
  }

  def sqlSelect(fieldNames: Array[String],
                dbName: String,
                tableName: String,
                whereClauseSettings: WhereClauseSetting): String = {
    // WHERE is appended only when some fragment is non-blank. For example, the fragments ("a = 1",
    // " ") give " WHERE a = 1".
    val where = if (whereClauseSettings.isEmpty) "" else s" WHERE ${whereClauseSettings.sql}"
    s"SELECT ${selectList(fieldNames)} FROM $dbName.$tableName$where"
  }

  def sqlSelect(dbName: String,
                tableName: String,
                columns: Seq[String],
                filterCondition: Option[String],
                querySettings: Option[String]): String =
    // Parts that are None are dropped, so with no filter and no settings only SELECT ... FROM
    // db.table remains.
    Seq(
      Some(s"SELECT ${selectList(columns)} FROM $dbName.$tableName"),
      filterCondition.map(filter => s"WHERE $filter"),
      querySettings.map(settings => s"SETTINGS $settings")
    ).flatten.mkString(" ")

  def sqlDescribeTable(tableName: String): String = s"DESCRIBE TABLE $tableName"

  def sqlDescribeTable(dbName: String, tableName: String): String = sqlDescribeTable(s"$dbName.$tableName")

  def sqlShowCreateTable(dbName: String, tableName: String): String = s"SHOW CREATE TABLE $dbName.$tableName"

  def sqlCreateTable(dbName: String, table: String, schema: BasicTableSchema)
                    (implicit engine: TableEngineTypes.TableEngineType): String =
    // Uses plain CREATE TABLE with no ON CLUSTER and the default clauses, whose ORDER BY is
    // tuple().
    sqlCreateTable("CREATE TABLE", dbName, table, schema, None, CreateTableClauseSettings.default_)

  def sqlCreateTableIfNotExists(dbName: String,
                                tableName: String,
                                schema: BasicTableSchema,
                                onCluster: Option[String] = None,
                                clauseSettings: CreateTableClauseSettings = CreateTableClauseSettings.default_)
                               (implicit engine: TableEngineTypes.TableEngineType): String =
    sqlCreateTable("CREATE TABLE IF NOT EXISTS", dbName, tableName, schema, onCluster, clauseSettings)

  private def sqlCreateTable(create: String,
                             dbName: String,
                             tableName: String,
                             schema: BasicTableSchema,
                             onCluster: Option[String],
                             clauseSettings: CreateTableClauseSettings)
                            (implicit engine: TableEngineTypes.TableEngineType): String = {
    // Columns follow the order schema.columns yields, each name in backticks. For example, (id,
    // UInt64) becomes `id` UInt64.
    val columns = schema.columns.map { case (name, dataType) => s"`$name` $dataType" }.mkString(", ")
    val cluster = onCluster.map(name => s" ON CLUSTER $name").getOrElse("")
    // With default clauses and an empty settings clause, MergeTree gives "... ENGINE = MergeTree
    // ORDER BY tuple()".
    s"$create $dbName.$tableName$cluster ($columns) ENGINE = ${engine.name} ${clauseSettings.sql}"
  }

  def sqlTruncateTable(dbName: String, tableName: String): String = s"TRUNCATE TABLE $dbName.$tableName"

  def sqlDropTable(tableName: String): String = s"DROP TABLE $tableName"

  def sqlDropTableIfExists(tableName: String): String = s"DROP TABLE IF EXISTS $tableName"

  def sqlInsertFromTable(fromTableName: String, intoTableName: String, colNames: String*): String = {
    val columns = selectList(colNames)
    // With no column names the target column list is left out, while the SELECT list still comes
    // from selectList.
    val intoColumns = if (colNames.isEmpty) "" else s" ($columns)"
    s"INSERT INTO $intoTableName$intoColumns SELECT $columns FROM $fromTableName"
  }

  def sqlInsert(tableName: String, columnNames: Array[String]): String =
    // Writes one ? per column for a prepared statement. For example, Array("a", "b") gives "INSERT
    // INTO t (a, b) VALUES (?, ?)".
    s"INSERT INTO $tableName (${columnNames.mkString(", ")}) VALUES (${columnNames.map(_ => "?").mkString(", ")})"

}
