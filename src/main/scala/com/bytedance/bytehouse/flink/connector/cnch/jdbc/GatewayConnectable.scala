package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import java.net.URI

import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.commons.{StringOps, SystemUtils}
import com.bytedance.bytehouse.flink.connector.cnch.GatewayConfig
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.GatewayConnectable.JdbcThroughGateway
import com.bytedance.bytehouse.jdbc.{ByteHouseDriver, JdbcAddressBuilder, JdbcConnectionMode, JdbcOctopus}
import com.bytedance.bytehouse.jdk.JdkConstants._
import org.apache.logging.log4j.{Level, LogManager}

import scala.util.matching.Regex

trait GatewayConnectable extends JdbcAddressBuilder {
  this: JdbcOctopus[_, ByteHouseDriver] =>

  /**
   * @inheritdoc
   */
  override protected def jdbcUriOf(url: SchemedNetAddress, database: String): URI =
    connectionMode match {
      case gateway: JdbcThroughGateway =>
        // Only the first warehouse of a comma-separated list is used (hint 0), e.g. "a, b" gives
        // "a"; an invalid entry throws IllegalArgumentException.
        uriBuilderBase(url, database)
          .addOptionalParameter(CnchJdbc.DriverSettingKeyNames.region, gateway.region.internalName)
          .addOptionalParameter(
            gateway.vw
              .map(GatewayConnectable.selectWarehouse(_, idxHint = 0))
              .map(GatewayConnectable.parseVwSetting))
          .build()
      case _ => super.jdbcUriOf(url, database)
    }
}

object GatewayConnectable {

  @transient
  private lazy val log = LogManager.getLogger(GatewayConnectable.getClass)

  object VwSetting {
    lazy val NamePattern: Regex = """^(\w+)$""".r
    lazy val IdPattern: Regex = """^(vw-[A-Za-z0-9-]+)$""".r
  }

  /**
   * Parses warehouse assignment to driver setting.
   *
   * @return Driver setting for warehouse ._1 is key, ._2 is value
   * @throws IllegalArgumentException If the specified warehouse is invalid
   */
  def parseVwSetting: String => (String, String) = {
    // A hyphenated value never matches the name pattern, so "vw-a1" gives the id setting and
    // "etl_vw" the name setting.
    case VwSetting.NamePattern(vwName) => (CnchJdbc.DriverSettingKeyNames.vwName, vwName)
    case VwSetting.IdPattern(vwId)     => (CnchJdbc.DriverSettingKeyNames.vwId, vwId)
    case vw => throw new IllegalArgumentException(s"Invalid virtual warehouse setting: $vw")
  }

  /**
   * Selects a warehouse in the specified warehouse list appropriately.
   *
   * @param vwList Warehouse list for selection
   * @param idxHint Hint of index for selecting the target warehouse
   */
  def selectWarehouse(vwList: Array[String], idxHint: Int): String = {
    require(vwList.nonEmpty, "Warehouse list cannot be empty")
    require(idxHint >= 0, "Hint of warehouse index cannot be negative")
    // The hint wraps around the list: with 3 entries, hint 4 picks index 1.
    vwList(idxHint % vwList.length).trim
  }

  /**
   * @see [[selectWarehouse(Array[String], Int)]]
   */
  def selectWarehouse(vwListString: String, idxHint: Int): String = {
    require(vwListString.nonBlank, "String of warehouse list cannot be blank")
    // Commas and the whitespace around them are removed, so "a , b" gives ["a", "b"].
    selectWarehouse(vwListString.split("""\s*,\s*"""), idxHint)
  }

  /**
   * The default SSL protocol to use for ByteHouse Gateway connections.
   */
  val defaultSslVersion: String = "TLSv1.3"

  /**
   * Enables the specified SSL protocol for following JDBC connections
   * through ByteHouse Gateway, if such protocol is supported by the JVM or forced.
   *
   * @param sslVersion The version of SSL protocol to enable
   * @param force Whether to setup the specified SSL forcibly.
   */
  def enableSslProtocol(sslVersion: String = defaultSslVersion, force: Boolean = false)
    (implicit logLevel: Level): Unit = {
    /**
     * Sets up the specified SSL protocol.
     */
    def setSslProtocol(): Unit = {
      // Adds to the existing protocol list as a set, so enabling twice adds no duplicate.
      SystemUtils.setPropertyList(
        SslProtocolsPropertyKey,
        SystemUtils.getPropertyList(SslProtocolsPropertyKey).toSet + sslVersion)
    }

    val supportedSslProtocols = SystemUtils.getSupportedSslProtocols.toSet
    log.atLevel(logLevel).log(s"JVM supported SSL protocols: ${supportedSslProtocols.mkString(", ")}")
    if (supportedSslProtocols contains sslVersion) {
      setSslProtocol()
      log.atLevel(logLevel).log(s"Enabled SSL protocol for Gateway: ${sslVersion}")
    } else {
      log.warn(s"SSL protocol '$sslVersion' is not supported by JVM")
      // An unsupported protocol is set only when forced; otherwise there is just the warning.
      if (force) {
        setSslProtocol()
      }
    }
  }

  object JdbcThroughGateway {

    def apply(config: GatewayConfig): JdbcThroughGateway = {
      config.gatewayRegion match {
        case None => throw new IllegalStateException("Missing region for Gateway connection")
        case Some(region) =>
          // Without a resolved host, a public region is required; with one, a private region takes
          // that host and port.
          config.resolvedGatewayHost match {
            case None               => JdbcThroughGateway(region, config.gatewayWarehouse)
            case Some(resolvedHost) => JdbcThroughGateway(
              region,
              resolvedHost.host, config.gatewayPort,
              config.gatewayWarehouse)
          }
      }
    }

    def apply(regionName: String, vw: Option[String]): JdbcThroughGateway =
      // Private regions are rejected here; they need the host and port overload.
      ByteHouseRegions
        .forName(regionName)
        .filterNot(ByteHouseRegions.isPrivate)
        .map(JdbcThroughGateway(_, vw))
        .getOrElse(throw new IllegalArgumentException(s"Invalid Gateway region: $regionName"))

    def apply(regionName: String, host: String, port: Int, vw: Option[String]): JdbcThroughGateway = {
      val region =
        ByteHouseRegions
          .forName(regionName)
          .filter(ByteHouseRegions.isPrivate)
          .getOrElse(throw new IllegalArgumentException(s"Invalid private Gateway region: $regionName"))
      JdbcThroughGateway(region match {
        // Only these two private region kinds can take a host and port; any other private region
        // throws.
        case p: ByteHouseRegions.VolcanoPrivate => p.copy(host, port)
        case d: ByteHouseRegions.AwsDes         => d.copy(host, port)
        case other => throw new IllegalArgumentException(s"Unsupported private Gateway region: $other")
      }, vw)
    }
  }

  final case class JdbcThroughGateway(region: ByteHouseRegion, vw: Option[String])
    extends JdbcConnectionMode {

    /**
     * Fills appropriate value of warehouse option.
     *
     * @see [[GatewayConnectable#selectWarehouse(java.lang.String, int)]]
     */
    def withWarehouseSelectHint(idxHint: Int): JdbcThroughGateway =
      // None stays None; a list string becomes a single trimmed entry chosen by the hint.
      copy(vw = vw.map(selectWarehouse(_, idxHint)))
  }
}
