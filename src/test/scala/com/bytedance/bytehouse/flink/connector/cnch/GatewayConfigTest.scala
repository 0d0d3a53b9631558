/*
 * Checks how CnchConfig derives its JDBC connection mode, SSL requirement, Dorado flag and gateway
 * version from its gateway settings. An explicit isJdbcThroughGateway flag decides the mode first.
 * Otherwise a remote gateway host means a gateway connection and localhost means CnchDirect. With
 * neither a flag nor a host, jdbcConnectionMode throws IllegalArgumentException.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.cnch.CnchConnectable.{CnchDirect, WorkerDirect}
import com.bytedance.bytehouse.flink.connector.cnch.gateway.GatewayVersion
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.ByteHouseRegions
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.GatewayConnectable.JdbcThroughGateway
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class GatewayConfigTest {

  private val config = CnchConfig(database = "db", tableName = "t")

  @Test
  def connectionModeFollowsFlagThenHost(): Unit = {
    assertEquals(
      JdbcThroughGateway(ByteHouseRegions.VolcanoPrivate("gw.bytehouse.example", 19000), None),
      config.copy(gatewayHost = Some("gw.bytehouse.example")).jdbcConnectionMode)
    assertEquals(
      JdbcThroughGateway(ByteHouseRegions.Volcano, Some("etl")),
      config.copy(isJdbcThroughGateway = Some(true), gatewayRegion = Some("volcano"), gatewayWarehouse = Some("etl")).jdbcConnectionMode)
    assertEquals(CnchDirect, config.copy(gatewayHost = Some("localhost")).jdbcConnectionMode)
    assertEquals(WorkerDirect(None), config.copy(isJdbcThroughGateway = Some(false), isFlushWorkerDirect = true).jdbcConnectionMode)
    assertThrows(classOf[IllegalArgumentException], () => config.jdbcConnectionMode)
  }

  @Test
  def doradoSslAndVersion(): Unit = {
    // Dorado needs a dorado host, no region and worker-direct flush. Adding an API token turns the
    // flag off.
    val dorado = config.copy(gatewayHost = Some("dorado.local"), gatewayRegion = None, isFlushWorkerDirect = true)
    assertTrue(dorado.isDorado)
    assertFalse(dorado.copy(gatewayApiToken = Some("token")).isDorado)
    // SSL is required when going through the gateway with the AWS region, but not for a bare
    // gateway host.
    assertTrue(config.copy(isJdbcThroughGateway = Some(true), gatewayRegion = Some("AWS")).isEnableSslRequired)
    assertFalse(config.copy(gatewayHost = Some("gw.bytehouse.example")).isEnableSslRequired)
    // A "/v1" suffix on the host selects V1. A config without one gets V2.
    assertEquals(GatewayVersion.V1, config.copy(gatewayHost = Some("gw.bytehouse.example/v1")).gatewayVersion)
    assertEquals(GatewayVersion.V2, config.gatewayVersion)
  }
}
