/*
 * Checks that ConsulUtils.getConsulServiceByName returns every address registered under a service
 * name on a local agent, in registration order, and throws IllegalArgumentException for a name
 * with no registrations. The agent is closed in finally, so its port is released even when an
 * assertion fails.
 */
package com.bytedance.bytehouse.ce

import com.bytedance.bytehouse.commons.net.NetAddress
import com.bytedance.bytehouse.stubs.ConsulAgentStandIn
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class ConsulUtilsTest {

  @Test
  def resolvesRegisteredAddresses(): Unit = {
    val agent = new ConsulAgentStandIn
    try {
      agent.register("cnch-server", "10.0.0.1", 9000)
      agent.register("cnch-server", "10.0.0.2", 9001)
      assertEquals(
        Seq(NetAddress("10.0.0.1", 9000), NetAddress("10.0.0.2", 9001)),
        ConsulUtils.getConsulServiceByName("127.0.0.1", agent.port, "cnch-server"))
      assertThrows(classOf[IllegalArgumentException],
        () => ConsulUtils.getConsulServiceByName("127.0.0.1", agent.port, "unknown"))
    } finally agent.close()
  }
}
