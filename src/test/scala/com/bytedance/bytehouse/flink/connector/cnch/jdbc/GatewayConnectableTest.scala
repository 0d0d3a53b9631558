/*
 * Checks how GatewayConnectable builds gateway JDBC URIs, picks a warehouse, resolves
 * JdbcThroughGateway from a region, and adds SSL protocols to a JVM system property. It also opens
 * real connections, both directly and through a public region. octopusFor wires a
 * CnchJdbcConnectionOctopus to the URL lookup of a CnchShardDiscovery built from the same JDBC
 * config. uriOf calls jdbcUriOf on that octopus for one fixed address and database.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import java.lang.reflect.InvocationTargetException
import java.net.URI

import com.bytedance.bytehouse.commons.SystemUtils
import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.flink.connector.cnch.CnchConfig
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.GatewayConnectable.JdbcThroughGateway
import com.bytedance.bytehouse.flink.connector.cnch.shard.CnchShardDiscovery
import com.bytedance.bytehouse.jdk.JdkConstants.SslProtocolsPropertyKey
import org.apache.logging.log4j.Level
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class GatewayConnectableTest {

  private def octopusFor(config: CnchConfig): CnchJdbcConnectionOctopus = {
    val jdbcConfig = CnchJdbc.Config.by(config)
    new CnchJdbcConnectionOctopus(new CnchShardDiscovery(jdbcConfig).retrieveUrls _, jdbcConfig)
  }

  // jdbcUriOf is protected, and so public to the JVM
  private def uriOf(octopus: CnchJdbcConnectionOctopus): URI = try {
    octopus.getClass
      .getMethod("jdbcUriOf", classOf[SchemedNetAddress], classOf[String])
      .invoke(octopus, SchemedNetAddress(CnchJdbc.Scheme, "gw.bytehouse.example", 19000), "db")
      .asInstanceOf[URI]
  } catch {
    // Reflection wraps whatever jdbcUriOf throws in InvocationTargetException; rethrowing the
    // cause lets assertThrows see the IllegalArgumentException itself.
    case e: InvocationTargetException => throw e.getCause
  }

  private val gatewayConfig = CnchConfig(database = "db", tableName = "t", gatewayHost = Some("gw.bytehouse.example"))

  @Test
  def gatewayUriCarriesRegionAndFirstWarehouse(): Unit = {
    // From " vw-a1 , etl", the first entry, trimmed, goes into virtual_warehouse_id; the single
    // name etl_vw goes into virtual_warehouse; a name with a dot is rejected.
    assertEquals(
      "jdbc:bytehouse://gw.bytehouse.example:19000/db?region=VOLCANO_PRIVATE&virtual_warehouse_id=vw-a1",
      uriOf(octopusFor(gatewayConfig.copy(gatewayWarehouse = Some(" vw-a1 , etl")))).toString)
    assertEquals(
      "jdbc:bytehouse://gw.bytehouse.example:19000/db?region=VOLCANO_PRIVATE&virtual_warehouse=etl_vw",
      uriOf(octopusFor(gatewayConfig.copy(gatewayWarehouse = Some("etl_vw")))).toString)
    assertThrows(classOf[IllegalArgumentException], () => uriOf(octopusFor(gatewayConfig.copy(gatewayWarehouse = Some("etl.vw")))))
    // With three names and 4, the expected pick is b, with its surrounding spaces trimmed.
    assertEquals("b", GatewayConnectable.selectWarehouse("a, b ,c", 4))
  }

  @Test
  def gatewayModeByRegion(): Unit = {
    // The lowercase name aws resolves to ByteHouseRegions.Aws. VOLCANO_PRIVATE without a host and
    // port, or VOLCANO with them, is refused. A config with no region throws
    // IllegalStateException.
    assertEquals(JdbcThroughGateway(ByteHouseRegions.Aws, Some("vw")), JdbcThroughGateway("aws", Some("vw")))
    assertEquals(
      JdbcThroughGateway(ByteHouseRegions.AwsDes("gw.local", 9000), None),
      JdbcThroughGateway("AWS_DES", "gw.local", 9000, None))
    assertThrows(classOf[IllegalArgumentException], () => JdbcThroughGateway("VOLCANO_PRIVATE", None))
    assertThrows(classOf[IllegalArgumentException], () => JdbcThroughGateway("VOLCANO", "gw.local", 9000, None))
    assertThrows(classOf[IllegalStateException], () => JdbcThroughGateway(gatewayConfig.copy(gatewayRegion = None)))
  }

  @Test
  def enablesSslProtocolOnceAndUnsupportedOnlyWhenForced(): Unit = {
    implicit val level: Level = Level.DEBUG
    // The property is cleared before the test and again at its end, so earlier or later tests see
    // no leftover protocols.
    System.clearProperty(SslProtocolsPropertyKey)
    GatewayConnectable.enableSslProtocol()
    // A second call still leaves one TLSv1.3 entry; SSLv9 stays out until force = true, and then
    // both are listed.
    GatewayConnectable.enableSslProtocol()
    assertEquals(Seq("TLSv1.3"), SystemUtils.getPropertyList(SslProtocolsPropertyKey))
    GatewayConnectable.enableSslProtocol("SSLv9")
    assertEquals(Seq("TLSv1.3"), SystemUtils.getPropertyList(SslProtocolsPropertyKey))
    GatewayConnectable.enableSslProtocol("SSLv9", force = true)
    assertEquals(Set("TLSv1.3", "SSLv9"), SystemUtils.getPropertyList(SslProtocolsPropertyKey).toSet)
    System.clearProperty(SslProtocolsPropertyKey)
  }

  @Test
  def directAndPublicRegionConnectionsReachServer(): Unit = for (config <- Seq(
      CnchConfig(database = "db", tableName = "t", gatewayHost = Some("localhost"), gatewayPort = 9001),
      CnchConfig(database = "db", tableName = "t", isJdbcThroughGateway = Some(true), gatewayRegion = Some("VOLCANO"), gatewayApiToken = Some("token")))) {
    val octopus = octopusFor(config)
    // The octopus is closed in finally, even when an assertion fails.
    try {
      val rs = octopus().createStatement().executeQuery("SELECT 1")
      assertTrue(rs.next())
      assertEquals(1, rs.getInt(1))
    } finally octopus.close()
  }
}
