/*
 * Sets the instance name bytehouse-cdw on the shared adapter base.
 */
package com.bytedance.bytehouse.flink.connector.cnch

object ByteHouseCdwConnectorMetaAdapter
  extends AbstractCnchConnectorMetaAdapter {

  override val instanceName = "bytehouse-cdw"
}
