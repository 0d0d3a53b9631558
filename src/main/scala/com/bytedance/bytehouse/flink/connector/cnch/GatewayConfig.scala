/*
 * Adds ByteHouse gateway settings to the sink config and derives connection choices from them. The
 * companion builds option keys under one prefix. The trait decides whether JDBC goes through the
 * gateway, whether SSL is needed, and which gateway version applies, parsed from the host.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.flink.connector.cnch.gateway.{GatewayVersion, ResolvedGatewayHost}
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.ByteHouseRegions
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.GatewayConnectable.JdbcThroughGateway
import com.bytedance.bytehouse.jdbc.JdbcConnectionMode

object GatewayConfig {

  /**
   * For example, "port" becomes "bytehouse.gateway.port".
   */
  def optionKey(identifier: String): String = {
    s"bytehouse.gateway.$identifier"
  }

} // end of object GatewayConfig

trait GatewayConfig extends CnchSinkConfig {

  val isJdbcThroughGateway: Option[Boolean]

  val gatewayRegion: Option[String]

  val gatewayHost: Option[String]

  val gatewayPort: Int

  val gatewayAccount: Option[String]

  val gatewayApiToken: Option[String]

  val gatewayServiceToken: Option[String]

  val gatewayImpersonatedAccountID: Option[String]

  val gatewayImpersonatedUserID: Option[String]

  val gatewayImpersonatedUserActiveRole: Option[String]

  val gatewayWarehouse: Option[String]

  /**
   * False when no region is set.
   */
  final lazy val isGatewayVolcano: Boolean = gatewayRegion.exists(ByteHouseRegions.isVolcano)

  final lazy val isSslEnabled: Boolean = gatewayRegion.exists(ByteHouseRegions.isEnableSsl)

  /**
   * True only when flushing goes directly to workers, a host is given, and neither a region nor an
   * API token is set.
   */
  final def isDorado: Boolean = {
    isFlushWorkerDirect && gatewayHost.isDefined && gatewayRegion.isEmpty && gatewayApiToken.isEmpty
  }

  /**
   * SSL is needed only in gateway mode, and only when the region enables it.
   */
  final def isEnableSslRequired: Boolean = {
    jdbcConnectionMode.isInstanceOf[JdbcThroughGateway] && isSslEnabled
  }

  /**
   * An explicit flag wins. Without one, a host such as "a.bytehouse.b" selects the gateway, and a
   * missing host throws. When the gateway is not selected, the parent's mode applies.
   */
  override def jdbcConnectionMode: JdbcConnectionMode = {
    val throughGateway = isJdbcThroughGateway.getOrElse {
      val host = gatewayHost.getOrElse {
        throw new IllegalArgumentException("Failed to infer connection mode: Missing setting of ByteHouse host")
      }
      host.contains(".bytehouse.")
    }
    if (throughGateway)
      JdbcThroughGateway(this)
    else
      super.jdbcConnectionMode
  }

  @transient
  lazy val resolvedGatewayHost: Option[ResolvedGatewayHost] = {
    gatewayHost.map(ResolvedGatewayHost.parse)
  }

  @transient
  lazy val gatewayVersion: GatewayVersion = {
    resolvedGatewayHost.map(_.version)
      .getOrElse(GatewayVersion.default)
  }

} // end of trait GatewayConfig
