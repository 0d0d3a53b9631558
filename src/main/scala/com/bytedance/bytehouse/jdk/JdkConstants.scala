package com.bytedance.bytehouse.jdk

object JdkConstants {

  /**
   * The TLS protocols the JDK's clients enable.
   */
  final val SslProtocolsPropertyKey = "jdk.tls.client.protocols"

}
