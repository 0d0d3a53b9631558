package com.bytedance.bytehouse.flink.table.jdbc

import java.sql.PreparedStatement

import org.apache.flink.table.data.RowData

/**
 * Binds a record's fields to the parameters of a user's statement.
 */
trait JdbcStatementBuilder extends Serializable {
  def accept(statement: PreparedStatement, record: RowData): Unit
}
