package com.bytedance.bytehouse.flink.connector.cnch.shard

import com.bytedance.bytehouse.commons.net.{NetAddress, SchemedNetAddress}
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.CnchJdbc
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.GatewayConnectable.JdbcThroughGateway
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.PrivateByteHouseRegion

/**
 * Where connections go: the gateway of a private region; in the direct modes, the configured host,
 * or else the server the environment names.
 */
class CnchShardDiscovery(config: CnchJdbc.Config) extends Serializable {

  def retrieveUrls(): Seq[SchemedNetAddress] = {
    val address = config.connectionMode match {
      case JdbcThroughGateway(region: PrivateByteHouseRegion, _) => NetAddress(region.host, region.port)
      case JdbcThroughGateway(region, _) =>
        throw new IllegalStateException(s"No gateway address known for region ${region.name()}: set its host")
      case _ => config.address.orElse(environmentServerAddress).getOrElse(throw new IllegalStateException(
        s"No CNCH server address: set the gateway host, or ${CnchJdbc.envServerAddress} in the environment"))
    }
    Seq(SchemedNetAddress(CnchJdbc.Scheme, address.host, address.port))
  }

  private def environmentServerAddress: Option[NetAddress] = Option(System.getenv(CnchJdbc.envServerAddress))
    .map(_.trim.split(":"))
    .collect { case Array(host, port) => NetAddress(host, port.toInt) }

}
