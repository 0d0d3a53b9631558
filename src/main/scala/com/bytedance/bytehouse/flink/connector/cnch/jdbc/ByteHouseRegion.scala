package com.bytedance.bytehouse.flink.connector.cnch.jdbc

/**
 * A region of the gateway, named to the driver by its internal name.
 */
trait ByteHouseRegion extends Serializable {
  def name(): String

  def internalName: String = name()
}

/**
 * A region deployed privately: its gateway is reached at the host and port it is given.
 */
trait PrivateByteHouseRegion extends ByteHouseRegion {
  val host: String
  val port: Int
}
