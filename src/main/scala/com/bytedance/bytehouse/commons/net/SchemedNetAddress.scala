package com.bytedance.bytehouse.commons.net

final case class SchemedNetAddress(scheme: String, host: String, port: Int) {

  override def toString: String = if (host.isEmpty) s"$scheme://" else s"$scheme://$host:$port"
}
