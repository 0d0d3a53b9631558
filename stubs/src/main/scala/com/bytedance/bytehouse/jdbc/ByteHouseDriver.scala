// Stand-in for the CNCH JDBC driver: it accepts the URIs the connector builds,
// jdbc:bytehouse://host:port/database?settings, and hands each connection to the stand-in CNCH
// server (com.bytedance.bytehouse.stubs.CnchServerStandIn); a URI with no host names a public
// region, whose server is one more of the stand-in's. Credentials and warehouse settings are
// accepted and not checked.
package com.bytedance.bytehouse.jdbc

import java.net.URI
import java.sql.{Connection, Driver, DriverPropertyInfo, SQLFeatureNotSupportedException}
import java.util.Properties
import java.util.logging.Logger

import com.bytedance.bytehouse.stubs.CnchServerStandIn

class ByteHouseDriver extends Driver {

  override def connect(url: String, info: Properties): Connection = {
    if (!acceptsURL(url)) return null
    val uri = new URI(url.stripPrefix("jdbc:"))
    val database = Option(uri.getPath).map(_.stripPrefix("/")).filter(_.nonEmpty).getOrElse("default")
    val region = Option(uri.getQuery).flatMap(ByteHouseDriver.Region.findFirstMatchIn).map(_.group(1))
    CnchServerStandIn.connect(Option(uri.getHost).orElse(region).orNull, uri.getPort, database)
  }

  override def acceptsURL(url: String): Boolean = url != null && url.startsWith(ByteHouseDriver.Prefix)

  override def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = Array.empty

  override def getMajorVersion: Int = 1

  override def getMinorVersion: Int = 0

  override def jdbcCompliant(): Boolean = false

  override def getParentLogger: Logger = throw new SQLFeatureNotSupportedException()
}

object ByteHouseDriver {
  val Prefix = "jdbc:bytehouse://"
  private val Region = "(?:^|&)region=([^&]*)".r
}
