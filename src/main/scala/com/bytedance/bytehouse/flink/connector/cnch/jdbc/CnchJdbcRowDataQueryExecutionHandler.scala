/*
 * Runs row-data queries through a CnchJdbcStatementOctopus built on shard discovery, and closes
 * that statement before the parent handler's own resources.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import com.bytedance.bytehouse.flink.connector.cnch.CnchConfig
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.CnchJdbc.Config
import com.bytedance.bytehouse.flink.connector.cnch.shard.CnchShardDiscovery
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcRowDataQueryExecutionHandler

final class CnchJdbcRowDataQueryExecutionHandler(opStmt: CnchJdbcStatementOctopus)
    extends JdbcRowDataQueryExecutionHandler(opStmt) {

  def this(jdbcConfig: Config) {
    this({
      val discovery = new CnchShardDiscovery(jdbcConfig)
      // URLs come from a function rather than a fixed list, so discovery runs each time the
      // octopus calls it, not once here.
      new CnchJdbcStatementOctopus(
        None,
        () => discovery.retrieveUrls(),
        jdbcConfig)
    })
  }

  def this(config: CnchConfig) {
    this(Config by config)
  }

  override def close(): Unit = {
    opStmt.close()
    super.close()
  }
}
