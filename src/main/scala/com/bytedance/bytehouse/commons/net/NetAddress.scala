/*
 * A host and port, printed as host:port.
 */
package com.bytedance.bytehouse.commons.net

final case class NetAddress(host: String, port: Int) {

  override def toString: String = s"$host:$port"
}
