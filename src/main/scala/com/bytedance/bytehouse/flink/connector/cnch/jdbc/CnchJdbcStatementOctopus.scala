/*
 * Supplies a plain JDBC statement for the CNCH connector. The statement octopus base opens it on
 * first use over one of the shard URLs and applies the optional statement magnet to it. The CNCH
 * config sets the log level.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.jdbc.{ByteHouseDriver, JdbcStatementOctopus}
import com.bytedance.bytehouse.jdbc.JdbcStatement.StatementMagnet
import org.apache.logging.log4j.Level

final class CnchJdbcStatementOctopus(paramsMagnetOpt: Option[StatementMagnet],
                                     getShardUrls: () => Seq[SchemedNetAddress],
                                     val cnchJdbcConfig: CnchJdbc.Config)
    extends JdbcStatementOctopus[ByteHouseDriver](paramsMagnetOpt, getShardUrls, cnchJdbcConfig)
    with CnchJdbcCommons with GatewayConnectable {

  override implicit protected lazy val logLevel: Level = cnchJdbcConfig.jdbcLogLevel
}
