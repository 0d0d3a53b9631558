/*
 * Checks that NetworkMappingConfig parses either one JSON mapping object or a JSON array of them.
 * It also checks that toMap turns the parsed list into "sourceIP:sourcePort" ->
 * "targetIP:targetPort" strings, and that malformed JSON fails with IllegalArgumentException from
 * both parsers.
 */
package com.bytedance.bytehouse.ce

import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class NetworkMappingConfigTest {

  @Test
  def parsesOneOrManyMappings(): Unit = {
    assertEquals(
      NetworkMappingConfig("10.0.0.1", "127.0.0.1", 9000, 19000),
      NetworkMappingConfig.getConfig("""{"sourceIP": "10.0.0.1", "targetIP": "127.0.0.1", "sourcePort": 9000, "targetPort": 19000}"""))

    // Ports are given both as JSON numbers and as quoted strings, and both forms must parse to the
    // same number. For example, "19000" and 19000 both become port 19000.
    val configs = NetworkMappingConfig.getConfigSeq(
      """[{"sourceIP": "10.0.0.1", "targetIP": "127.0.0.1", "sourcePort": 9000, "targetPort": "19000"},
        | {"sourceIP": "10.0.0.2", "targetIP": "127.0.0.1", "sourcePort": "9000", "targetPort": 19001}]""".stripMargin)
    assertEquals(
      Map("10.0.0.1:9000" -> "127.0.0.1:19000", "10.0.0.2:9000" -> "127.0.0.1:19001"),
      NetworkMappingConfig.toMap(configs))
  }

  @Test
  def invalidJsonFails(): Unit = {
    assertThrows(classOf[IllegalArgumentException], () => NetworkMappingConfig.getConfig("{sourceIP"))
    assertThrows(classOf[IllegalArgumentException], () => NetworkMappingConfig.getConfigSeq("[{"))
  }
}
