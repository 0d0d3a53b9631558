/*
 * Holds a shared config, the matching SQL option string and one lazily opened JDBC connection to
 * database sinks on localhost:9000. Tests use these to recreate tables with a fixed id/name layout
 * and to read rows back as "id:name" strings in id order.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.flink.connector.cnch.jdbc.{CnchJdbc, CnchJdbcConnection}

/**
 * The stand-in server the sink tests write to, and what they read back from it.
 */
object SinkTestSupport {

  val config: CnchConfig = CnchConfig(database = "sinks", tableName = "t", gatewayHost = Some("localhost"), gatewayPort = 9000)

  val connectorOptions = "'database' = 'sinks', 'bytehouse.gateway.host' = 'localhost', 'bytehouse.gateway.port' = '9000'"

  /**
   * Lazy, so no connection opens until a test first touches a table. From then on every caller
   * shares that one connection.
   */
  lazy val connection = CnchUtils.getJdbcConnection(CnchJdbc.Config.by(config))

  def createTable(table: String, tail: String = ""): Unit = {
    CnchJdbcConnection.executeSql(s"DROP TABLE IF EXISTS sinks.$table")(connection)
    // tail goes after ORDER BY id, for example "UNIQUE KEY id" to make the table keyed.
    CnchJdbcConnection.executeSql(s"CREATE TABLE sinks.$table (id Int32, name Nullable(String)) ENGINE = CnchMergeTree ORDER BY id $tail")(connection)
  }

  def rows(table: String): Seq[String] = {
    val rs = connection().createStatement().executeQuery(s"SELECT id, name FROM sinks.$table ORDER BY id")
    // Rows come back ordered by id, so tests can compare exact sequences.
    Iterator.continually(rs).takeWhile(_.next()).map(r => s"${r.getInt(1)}:${r.getString(2)}").toList
  }
}
