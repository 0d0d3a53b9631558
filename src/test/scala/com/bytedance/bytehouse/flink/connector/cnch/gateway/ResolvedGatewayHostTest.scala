/*
 * Checks how ResolvedGatewayHost.parse splits a gateway string into a host and a GatewayVersion,
 * and which inputs it rejects with IllegalArgumentException.
 */
package com.bytedance.bytehouse.flink.connector.cnch.gateway

import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class ResolvedGatewayHostTest {

  @Test
  def parsesHostWithOptionalVersion(): Unit = {
    // With no suffix, or an empty one after the slash, the version is V2; v1 and V2 are accepted
    // in either case.
    assertEquals(ResolvedGatewayHost("gw.example", GatewayVersion.V2), ResolvedGatewayHost.parse("gw.example"))
    assertEquals(ResolvedGatewayHost("gw.example", GatewayVersion.V2), ResolvedGatewayHost.parse("gw.example/"))
    assertEquals(ResolvedGatewayHost("gw.example", GatewayVersion.V1), ResolvedGatewayHost.parse("gw.example/v1"))
    assertEquals(ResolvedGatewayHost("gw.example", GatewayVersion.V2), ResolvedGatewayHost.parse("gw.example/V2"))
    assertEquals(GatewayVersion.V1, GatewayVersion.parse("V1"))
  }

  @Test
  def rejectsBlankHostAndUnknownVersion(): Unit = {
    assertThrows(classOf[IllegalArgumentException], () => ResolvedGatewayHost.parse(""))
    // An empty host before the slash is rejected even when the version is valid.
    assertThrows(classOf[IllegalArgumentException], () => ResolvedGatewayHost.parse("/v1"))
    assertThrows(classOf[IllegalArgumentException], () => ResolvedGatewayHost.parse("gw.example/v3"))
    assertThrows(classOf[IllegalArgumentException], () => GatewayVersion.parse("v2x"))
  }
}
