package com.bytedance.bytehouse.commons.net

final case class SchemedNetAddress(scheme: String, host: String, port: Int) {

  override def toString: String = s"$scheme://$host:$port"
}
