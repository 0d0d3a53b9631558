/*
 * Opens, on first use, a JDBC prepared statement for one fixed SQL text, on a connection to one of
 * the shard URLs given at that time. Its log level comes from the CNCH config.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import java.sql.PreparedStatement

import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.jdbc.{ByteHouseDriver, JdbcOctopus}
import com.bytedance.bytehouse.jdbc.JdbcPreparedStatement.BySql
import org.apache.logging.log4j.Level

final class CnchJdbcPreparedStatementOctopus(queryObject: BySql,
                                             getShardUrls: () => Seq[SchemedNetAddress],
                                             val cnchJdbcConfig: CnchJdbc.Config)
    extends JdbcOctopus[PreparedStatement, ByteHouseDriver](getShardUrls, cnchJdbcConfig)
    with CnchJdbcCommons with GatewayConnectable {

  override implicit protected lazy val logLevel: Level = cnchJdbcConfig.jdbcLogLevel

  /**
   * Each open prepares queryObject.sql on a fresh connection from openConnection. The base calls
   * this again when the held statement reports closed.
   */
  override protected def open(): PreparedStatement = openConnection().prepareStatement(queryObject.sql)
}
