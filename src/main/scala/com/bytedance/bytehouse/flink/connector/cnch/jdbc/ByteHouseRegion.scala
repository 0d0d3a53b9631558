/*
 * Names a region; internalName equals name unless overridden, and private regions also carry a
 * host and port.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

trait ByteHouseRegion extends Serializable {
  def name(): String

  def internalName: String = name()
}

trait PrivateByteHouseRegion extends ByteHouseRegion {
  val host: String
  val port: Int
}
