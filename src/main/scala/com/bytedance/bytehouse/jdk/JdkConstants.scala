/*
 * System property key listing the TLS protocols a JDK client may use.
 */
package com.bytedance.bytehouse.jdk

object JdkConstants {

  final val SslProtocolsPropertyKey = "jdk.tls.client.protocols"

}
