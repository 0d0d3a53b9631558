/*
 * Fetches a table's CREATE statement over a JDBC connection opened on first use, retrying on
 * failure. The result is wrapped in ClickHouseTableDdlInfo and cached for the whole JVM, keyed by
 * gateway host, port, database and table.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import scala.collection.concurrent.TrieMap
import scala.util.{Failure, Success, Try}

import com.bytedance.bytehouse.clickhouse.ClickHouseTableDdlInfo
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.{CnchJdbc, CnchJdbcConnection}

final class ByteHouseCdwClient(config: CnchConfig) extends AutoCloseable {

  private var maxRetries = config.flushMaxRetries

  private lazy val connection = CnchUtils.getJdbcConnection(CnchJdbc.Config.by(config))

  def setMaxRetries(retries: Int): Unit = maxRetries = retries

  def getCachedTableDdlInfo(database: String, tableName: String): ClickHouseTableDdlInfo =
    // A cache hit never touches the connection; setMaxRetries affects only fetches made after it.
    ByteHouseCdwClient.ddlInfos.getOrElseUpdate((config.gatewayHost, config.gatewayPort, database, tableName),
      new ClickHouseTableDdlInfo(retrying(maxRetries)(CnchJdbcConnection.showCreateTable(database, tableName)(connection))))

  override def close(): Unit = connection.close()

  /**
   * Retries at once, with no delay: with 2 retries the block runs up to 3 times, and the last
   * failure is rethrown.
   */
  private def retrying[T](retries: Int)(f: => T): T = Try(f) match {
    case Success(value) => value
    case Failure(_) if retries > 0 => retrying(retries - 1)(f)
    case Failure(e) => throw e
  }
}

object ByteHouseCdwClient {
  private val ddlInfos = TrieMap.empty[(Option[String], Int, String, String), ClickHouseTableDdlInfo]
}
