/*
 * Memoizes table metadata by qualified name. The first request opens a JDBC statement through the
 * subclass, retrieves the table of the configured type and closes the statement. Later requests
 * reuse the stored result.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import java.sql.Driver

import scala.collection.concurrent.TrieMap

import com.bytedance.bytehouse.clickhouse.ClickHouseTable
import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.jdbc.{JdbcOpsUtils, JdbcStatementOctopus}
import com.bytedance.bytehouse.table.QualifiedTableName
import org.apache.logging.log4j.{Level, LogManager, Logger}

trait ClickHouseTableCache extends Serializable {

  protected val clickHouseTableType: ClickHouseTable.TableType

  protected implicit val jdbcLogLevel: Level

  @transient
  lazy val log: Logger = LogManager.getLogger(getClass)

  def getJdbcStatementOctopus[T <: Driver](dbName: String, tableName: String): JdbcStatementOctopus[T]

  @transient
  private lazy val tables = TrieMap.empty[QualifiedTableName, ClickHouseTable]

  /**
   * A retrieval that fails throws before anything is stored, so the next request for that name
   * tries again; the map is transient, so each deserialized copy fetches afresh.
   */
  def getTable(name: QualifiedTableName): ClickHouseTable = tables.getOrElseUpdate(name,
    Using.resource(getJdbcStatementOctopus(name.dbName, name.tableName)) {
      JdbcOpsUtils.retrieveClickHouseTable(_, name.dbName, name.tableName, clickHouseTableType, jdbcLogLevel)
    })

}
