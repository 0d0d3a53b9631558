/*
 * Reads and writes comma-separated system properties, trimming entries and dropping blank ones,
 * and lists the protocols the default SSL context supports.
 */
package com.bytedance.bytehouse.commons

import javax.net.ssl.SSLContext

object SystemUtils {

  def getPropertyList(key: String): Seq[String] =
    Option(System.getProperty(key)).toSeq.flatMap(_.split(",")).map(_.trim).filter(_.nonEmpty)

  def setPropertyList(key: String, values: Iterable[String]): Unit = System.setProperty(key, values.mkString(","))

  def getSupportedSslProtocols: Array[String] = SSLContext.getDefault.getSupportedSSLParameters.getProtocols

}
