/*
 * Wraps the SQL text that a prepared statement octopus prepares.
 */
package com.bytedance.bytehouse.jdbc

object JdbcPreparedStatement {

  final case class BySql(sql: String)

}
