/*
 * Splits a gateway address into host and GatewayVersion, using the default version when nothing
 * follows the host.
 */
package com.bytedance.bytehouse.flink.connector.cnch.gateway

final case class ResolvedGatewayHost(host: String, version: GatewayVersion)
object ResolvedGatewayHost {

  final private val DefaultPattern     = "^([^/]+)/?$".r
  final private val WithVersionPattern = "^([^/]+)/(.+)$".r

  /**
   * "host" or "host/" gets the default version; "host/v1" parses what follows the first slash.
   */
  def parse: String => ResolvedGatewayHost = {
    // Checked first, since a spaces-only string would otherwise match DefaultPattern as a host.
    case blank if blank.trim.isEmpty => throw new IllegalArgumentException(s"Cannot resolve empty/blank gateway host")
    case DefaultPattern(h)        => ResolvedGatewayHost(h, GatewayVersion.default)
    case WithVersionPattern(h, v) => ResolvedGatewayHost(h, GatewayVersion.parse(v))
    // A leading slash, as in "/v1", fails both patterns.
    case unknown                  => throw new IllegalArgumentException(s"Failed to resolve gateway host: $unknown")
  }

}
