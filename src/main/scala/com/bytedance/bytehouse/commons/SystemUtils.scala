package com.bytedance.bytehouse.commons

import javax.net.ssl.SSLContext

object SystemUtils {

  /**
   * A comma-separated system property as a list; unset gives none.
   */
  def getPropertyList(key: String): Seq[String] =
    Option(System.getProperty(key)).toSeq.flatMap(_.split(",")).map(_.trim).filter(_.nonEmpty)

  def setPropertyList(key: String, values: Iterable[String]): Unit = System.setProperty(key, values.mkString(","))

  def getSupportedSslProtocols: Array[String] = SSLContext.getDefault.getSupportedSSLParameters.getProtocols

}
