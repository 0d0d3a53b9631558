/*
 * Checks that CnchConfig.fromOptions maps Flink table option keys onto CnchConfig fields. Strings
 * are converted to typed values, so "5 s" becomes a five-second duration and "500" becomes a
 * number. A map holding only database and table-name must equal a config built from the case-class
 * defaults.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import scala.concurrent.duration._

import org.apache.flink.configuration.Configuration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CnchConfigTest {

  @Test
  def tableOptionsGiveConfigWithDefaults(): Unit = {
    // The warehouse value is kept exactly as given, comma and space included, rather than split
    // into a list.
    val options = Configuration.fromMap(java.util.Map.of(
      "database", "db",
      "table-name", "events",
      "bytehouse.gateway.host", "gw.bytehouse.example/v1",
      "bytehouse.gateway.virtual-warehouse", "vw-a1, etl",
      "sink.buffer-flush.interval", "5 s",
      "sink.enable-upsert", "true",
      "scan.max-split-size", "500",
      "lookup.cache.max-rows", "1000"))
    assertEquals(
      CnchConfig(
        database = "db",
        tableName = "events",
        gatewayHost = Some("gw.bytehouse.example/v1"),
        gatewayWarehouse = Some("vw-a1, etl"),
        flushInterval = 5.seconds,
        isUpsert = true,
        scanSplitSize = 500,
        lookupCacheMaxRows = Some(1000L)),
      CnchConfig.fromOptions(options))

    assertEquals(CnchConfig(database = "db", tableName = "t"),
      CnchConfig.fromOptions(Configuration.fromMap(java.util.Map.of("database", "db", "table-name", "t"))))
  }
}
