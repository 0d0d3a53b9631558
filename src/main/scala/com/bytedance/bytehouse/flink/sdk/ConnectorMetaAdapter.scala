package com.bytedance.bytehouse.flink.sdk

/**
 * Translates a connector's external property names to its Flink option keys.
 *
 * @param connectorName The connector family, which several instances may share
 */
abstract class ConnectorMetaAdapter(val connectorName: String) extends Serializable {

  val instanceName: String

  def propNameAdapter: Map[String, String]

}
