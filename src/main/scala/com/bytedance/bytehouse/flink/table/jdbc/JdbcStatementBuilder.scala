/*
 * Declares how one row's values are bound into a prepared statement; implementations must be
 * serializable.
 */
package com.bytedance.bytehouse.flink.table.jdbc

import java.sql.PreparedStatement

import org.apache.flink.table.data.RowData

trait JdbcStatementBuilder extends Serializable {
  def accept(statement: PreparedStatement, record: RowData): Unit
}
