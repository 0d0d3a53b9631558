/*
 * Supplies a CNCH table cache that builds a JDBC statement for a given database and table. It
 * copies the held config with the target names and turns it into a CNCH JDBC config. When worker
 * flush is direct through a gateway that has neither an API token nor a region, it zeroes the
 * warehouse and worker hints. It then passes the result to the server JDBC helper.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.clickhouse.ClickHouseTable
import com.bytedance.bytehouse.flink.connector.clickhouse._
import com.bytedance.bytehouse.flink.connector.cnch.jdbc._
import com.bytedance.bytehouse.jdbc.JdbcStatementOctopus

import java.sql.Driver

case class CnchTableCache(config: CnchConfig) extends ClickHouseTableCache {

  override protected val clickHouseTableType: ClickHouseTable.CnchTableType.type = ClickHouseTable.CnchTableType
  override protected implicit val jdbcLogLevel: org.apache.logging.log4j.Level = config.typedJdbcLogLevel

  /**
   * Being transient and lazy, the logger is skipped during serialization and is created again on
   * first use afterwards.
   */
  @transient
  override lazy val log = org.apache.logging.log4j.LogManager.getLogger(getClass)

  override def getJdbcStatementOctopus[T <: Driver](dbName: String, tableName: String): JdbcStatementOctopus[T] = {
    val jdbcConfig: CnchJdbc.Config = {
      var jdbcConfig = CnchJdbc.Config.by(config.copy(database = dbName, tableName = tableName))
      // Direct worker flush through a gateway without token and region: reset warehouse and worker hints
      if (config.isFlushWorkerDirect && config.gatewayHost.isDefined && config.gatewayApiToken.isEmpty && config.gatewayRegion.isEmpty) jdbcConfig = jdbcConfig.withWarehouseSelectHint(0).withWorkerAssignHint(0, true)
      jdbcConfig
    }
    log.debug("getJdbcStatementOctopus config is " + jdbcConfig)
    CnchUtils.getServerJdbcStatement(None, jdbcConfig).asInstanceOf[JdbcStatementOctopus[T]]
  }

}
