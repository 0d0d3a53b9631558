/*
 * Settings every JDBC octopus reads: the connection mode, the database, driver properties and the
 * log level.
 */
package com.bytedance.bytehouse.jdbc

import org.apache.logging.log4j.Level

trait JdbcConfigLike extends Serializable {
  def connectionMode: JdbcConnectionMode

  def database: String

  def driverProperties: Map[String, String]

  def jdbcLogLevel: Level
}
