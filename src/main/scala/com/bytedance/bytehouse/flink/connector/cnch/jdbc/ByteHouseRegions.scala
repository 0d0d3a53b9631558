/*
 * Lists four known regions, two public and two private, and finds them by name ignoring case and
 * surrounding blanks. The private entries in the lookup list hold an empty host and the default
 * gateway port, so a match gives the kind of region, not where to connect. isVolcano and
 * isEnableSsl answer false for unknown names.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import com.bytedance.bytehouse.flink.connector.cnch.GatewayConfigDefaults

object ByteHouseRegions {

  sealed abstract class PublicRegion(regionName: String, val isVolcano: Boolean) extends ByteHouseRegion {
    override def name(): String = regionName
  }

  case object Volcano extends PublicRegion("VOLCANO", isVolcano = true)

  case object Aws extends PublicRegion("AWS", isVolcano = false)

  final case class VolcanoPrivate(host: String = "", port: Int = GatewayConfigDefaults.DefaultGatewayPort)
      extends PrivateByteHouseRegion {
    override def name(): String = VolcanoPrivate.name()
  }

  object VolcanoPrivate {
    def name(): String = "VOLCANO_PRIVATE"
  }

  final case class AwsDes(host: String = "", port: Int = GatewayConfigDefaults.DefaultGatewayPort)
      extends PrivateByteHouseRegion {
    override def name(): String = AwsDes.name()
  }

  object AwsDes {
    def name(): String = "AWS_DES"
  }

  private val regions: Seq[ByteHouseRegion] = Seq(Volcano, Aws, VolcanoPrivate(), AwsDes())

  /**
   * Only the given name is trimmed, so " aws_des " finds AwsDes.
   */
  def forName(regionName: String): Option[ByteHouseRegion] = regions.find(_.name().equalsIgnoreCase(regionName.trim))

  def isPrivate(region: ByteHouseRegion): Boolean = region.isInstanceOf[PrivateByteHouseRegion]

  def isVolcano(regionName: String): Boolean = forName(regionName).exists {
    // Matches both the public and the private Volcano region.
    case Volcano | VolcanoPrivate(_, _) => true
    case _ => false
  }

  /**
   * The public regions are reached over the internet, so only they use SSL.
   */
  def isEnableSsl(regionName: String): Boolean = forName(regionName).exists(!isPrivate(_))

}
