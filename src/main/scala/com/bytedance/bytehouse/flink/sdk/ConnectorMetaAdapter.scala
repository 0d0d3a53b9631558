/*
 * Base holding a connector's name, an instance name and a map between property names.
 */
package com.bytedance.bytehouse.flink.sdk

abstract class ConnectorMetaAdapter(val connectorName: String) extends Serializable {

  val instanceName: String

  def propNameAdapter: Map[String, String]

}
