/*
 * Runs SQL text on a lazily opened statement and maps every result row into a Java list, closing
 * the result set afterwards. Closing the handler closes the statement octopus.
 */
package com.bytedance.bytehouse.flink.connector.jdbc

import java.sql.ResultSet

import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.jdbc.JdbcStatementOctopus

class JdbcRowDataQueryExecutionHandler(opStmt: JdbcStatementOctopus[_]) extends AutoCloseable with Serializable {

  def executeQuery[R](sql: String, mapper: ResultSet => R): java.util.Collection[R] =
    Using.resource(opStmt().executeQuery(sql)) { rs =>
      val rows = new java.util.ArrayList[R]()
      while (rs.next()) rows.add(mapper(rs))
      rows
    }

  override def close(): Unit = opStmt.close()
}
