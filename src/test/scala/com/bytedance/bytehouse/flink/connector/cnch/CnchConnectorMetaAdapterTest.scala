/*
 * Checks that CnchConnectorMetaAdapter.propNameAdapter translates camel-case external names into
 * option keys, and that it holds 66 entries, each naming a key declared in
 * CnchConfigOptions.options. ByteHouseCdwConnectorMetaAdapter must share the same map under the
 * instance name "bytehouse-cdw".
 */
package com.bytedance.bytehouse.flink.connector.cnch

import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

class CnchConnectorMetaAdapterTest {

  @Test
  def mapsExternalNamesToOptionKeys(): Unit = {
    val adapter = CnchConnectorMetaAdapter.propNameAdapter
    assertEquals("bytehouse.gateway.host", adapter("gatewayHost"))
    assertEquals("scan.max-split-size", adapter("scanMaxSplitSize"))
    assertEquals("sink.enable-upsert", adapter("enableUpsert"))
    assertEquals("bytehouse.query.log-level", adapter("queryInfoLogLevel"))
    assertEquals("scan.startup.mode", adapter("scanStartMode"))
    // The count pins the map's size, so adding or removing a mapping means updating this number.
    assertEquals(66, adapter.size)
    assertTrue(adapter.values.forall(key => CnchConfigOptions.options.exists(_.key() == key)))

    assertEquals("bytehouse-cdw", ByteHouseCdwConnectorMetaAdapter.instanceName)
    assertEquals(adapter, ByteHouseCdwConnectorMetaAdapter.propNameAdapter)
  }
}
