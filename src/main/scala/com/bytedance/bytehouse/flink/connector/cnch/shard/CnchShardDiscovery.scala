package com.bytedance.bytehouse.flink.connector.cnch.shard

import com.bytedance.bytehouse.commons.net.{NetAddress, SchemedNetAddress}
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.CnchJdbc
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.GatewayConnectable.JdbcThroughGateway
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.PrivateByteHouseRegion

/**
 * Where connections go: the gateway of a private region, or no host for a public one, whose gateway
 * the driver finds by the region in the URI; in the direct modes, the configured host, or else the
 * server the environment names.
 */
class CnchShardDiscovery(config: CnchJdbc.Config) extends Serializable {

  def retrieveUrls(): Seq[SchemedNetAddress] = {
    val address = config.connectionMode match {
      case JdbcThroughGateway(region: PrivateByteHouseRegion, _) => NetAddress(region.host, region.port)
      case JdbcThroughGateway(_, _) => NetAddress("", 0)
      case _ => config.address.orElse(environmentServerAddress).getOrElse(throw new IllegalStateException(
        s"No CNCH server address: set the gateway host, or ${CnchJdbc.envServerAddress} in the environment"))
    }
    Seq(SchemedNetAddress(CnchJdbc.Scheme, address.host, address.port))
  }

  private def environmentServerAddress: Option[NetAddress] = Option(System.getenv(CnchJdbc.envServerAddress))
    .map(_.trim.split(":"))
    .collect { case Array(host, port) => NetAddress(host, port.toInt) }

}
