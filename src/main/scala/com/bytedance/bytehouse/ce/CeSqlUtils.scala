/*
 * Builds the SQL that reads a table's DDL metadata: sqlGetTableDefinition asks
 * ClickHouseSqlUtils.sqlSelect for a query on system.tables, filtered by database and table name.
 */
package com.bytedance.bytehouse.ce

import com.bytedance.bytehouse.clickhouse._
import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.WhereClauseSetting
import com.bytedance.bytehouse.commons.StringOps
import com.bytedance.bytehouse.table._

object CeSqlUtils extends SqlUtilsBase {
  /**
   * Default columns read from system.tables; callers may pass a smaller or different set through
   * fieldNames.
   */
  val TableDdlFields: Array[String] =
    Array("uuid", "partition_key", "sorting_key", "primary_key", "sampling_key", "create_table_query")

  def sqlGetTableDefinition(dbName: String,
                            tableName: String,
                            fieldNames: Array[String] = TableDdlFields): String = ClickHouseSqlUtils.sqlSelect(
    fieldNames = fieldNames,
    dbName = "system",
    tableName = "tables",
    whereClauseSettings = WhereClauseSetting.of(
      s"database = ${dbName.singleQuoted}",
      s"AND name = ${tableName.singleQuoted}"
    )
  )
}
