/*
 * Defines the known gateway versions, parses strings into them case-insensitively, and makes V2
 * the default.
 */
package com.bytedance.bytehouse.flink.connector.cnch.gateway

import com.bytedance.bytehouse.commons.Properties

sealed abstract class GatewayVersion(id: String) {
  /**
   * Anchored at both ends with case-insensitivity on, so "V2" matches V2 but "v2x" does not.
   */
  final lazy val idPattern  = s"^(?i)$id(?-i)$$".r
  val associatedJdbcProps   = Properties.PropertiesType.empty
}

object GatewayVersion {

  case object V1 extends GatewayVersion("v1")
  case object V2 extends GatewayVersion("v2")

  val default                             = V2
  def parse: String => GatewayVersion = {
    case V1.idPattern() => V1
    case V2.idPattern() => V2
    // Any other string fails here rather than falling back to default.
    case unknown        => throw new IllegalArgumentException(s"Invalid gateway version: $unknown")
  }

}
