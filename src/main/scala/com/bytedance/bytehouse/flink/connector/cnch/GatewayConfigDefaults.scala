/*
 * Shared defaults: the Volcano private region's name, wrapped in Some to match the Option region
 * setting, and port 19000.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.flink.connector.cnch.jdbc.ByteHouseRegions

trait GatewayConfigDefaults {

  final val DefaultGatewayRegion = Some(ByteHouseRegions.VolcanoPrivate.name())

  final val DefaultGatewayPort = 19000

} // end of trait GatewayConfigDefaults

object GatewayConfigDefaults extends GatewayConfigDefaults
