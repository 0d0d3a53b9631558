/*
 * Reads table metadata over a statement octopus. The name and type columns of the describe query
 * give the schema, and the statement column of the show-create query gives the DDL. Together they
 * build a ClickHouseTable.
 */
package com.bytedance.bytehouse.jdbc

import java.sql.SQLException

import com.bytedance.bytehouse.clickhouse.{ClickHouseSqlUtils, ClickHouseTable}
import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.jdbc.ResultSetUtils.ResultSetOps
import com.bytedance.bytehouse.jdbc.ResultSetUtils.ValueStringParsers.{KeyValueColumns, Row}
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import org.apache.logging.log4j.{Level, LogManager}

object JdbcOpsUtils {

  @transient
  private lazy val log = LogManager.getLogger(JdbcOpsUtils.getClass)

  /**
   * Each row gives a (name, type) pair in result order; an empty result gives a schema with no
   * columns.
   */
  def retrieveTableSchema(stmt: JdbcStatementOctopus[_], tableName: String): BasicTableSchema =
    Using.resource(stmt().executeQuery(ClickHouseSqlUtils.sqlDescribeTable(tableName))) { rs =>
      BasicTableSchema(rs.parsedBy(KeyValueColumns("name" -> "type")))
    }

  def retrieveClickHouseTable(stmt: JdbcStatementOctopus[_],
                              dbName: String,
                              tableName: String,
                              tableType: ClickHouseTable.TableType,
                              logLevel: Level): ClickHouseTable = {
    // Only the first row's statement is used; an empty result throws SQLException.
    val ddl = Using.resource(stmt().executeQuery(ClickHouseSqlUtils.sqlShowCreateTable(dbName, tableName))) {
      _.parsedBy(Row(Array("statement"))).flatten.headOption
        .getOrElse(throw new SQLException(s"No DDL of table $dbName.$tableName"))
    }
    log.log(logLevel, s"Retrieved DDL of table $dbName.$tableName: $ddl")
    // The DDL result set is already closed here, which matters because the same statement runs the
    // second query.
    ClickHouseTable(dbName, tableName, tableType, ddl, retrieveTableSchema(stmt, s"$dbName.$tableName"))
  }

}
