/*
 * Maps a Java caller's host, port, database and optional credentials to a CnchConfig, with the
 * host as gateway host and an empty table name.
 */
package com.bytedance.bytehouse.flink.connector.cnch.api.java

import com.bytedance.bytehouse.flink.connector.cnch.CnchConfig

final case class JdbcConnectionOptions(
    host: String,
    port: Int,
    database: String,
    username: Option[String] = None,
    password: Option[String] = None) {

  def toCnchConfig(): CnchConfig = CnchConfig(
    database = database,
    tableName = "",
    gatewayHost = Some(host),
    gatewayPort = port,
    username = username,
    password = password)
}
