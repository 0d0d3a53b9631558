/*
 * Adds the JDBC connection mode to the sink settings: WorkerDirect with no assign hint when
 * isFlushWorkerDirect is set, otherwise CnchDirect.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.cnch.CnchConnectable.{CnchDirect, WorkerDirect}
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseSinkConfigLike
import com.bytedance.bytehouse.jdbc.JdbcConnectionMode

trait CnchSinkConfig extends ClickHouseSinkConfigLike {

  val isFlushWorkerDirect: Boolean

  def jdbcConnectionMode: JdbcConnectionMode = if (isFlushWorkerDirect) WorkerDirect(None) else CnchDirect

}
