/*
 * Base for table sinks. It narrows the changelog the planner requests, remembers the result for
 * the subclass, and wraps a sink function as the runtime provider.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.commons.ChainingOps._
import org.apache.flink.streaming.api.functions.sink.SinkFunction
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.ChangelogMode
import org.apache.flink.table.connector.sink.{DynamicTableSink, SinkFunctionProvider}
import org.apache.flink.table.data.RowData
import org.apache.flink.types.RowKind

trait ClickHouseTableSinkLike extends DynamicTableSink {

  protected val schema: ResolvedSchema

  protected val config: ClickHouseSinkConfigLike

  @transient
  private var upstreamChangelogMode: Option[ChangelogMode] = None

  protected def getUpstreamChangelogMode(): Option[ChangelogMode] = upstreamChangelogMode

  override def getChangelogMode(requestedMode: ChangelogMode): ChangelogMode = {
    val builder = ChangelogMode.newBuilder()
    requestedMode.getContainedKinds.forEach { kind =>
      // UPDATE_BEFORE is dropped only when a primary key exists: a request for {+I, -U, +U, -D}
      // gives {+I, +U, -D} with a key and all four without one.
      if (kind != RowKind.UPDATE_BEFORE || !schema.getPrimaryKey.isPresent) builder.addContainedKind(kind)
    }
    // Remembered for getUpstreamChangelogMode, which returns None until the planner has called
    // this method.
    builder.build().tap(mode => upstreamChangelogMode = Some(mode))
  }

  protected def sinkFunctionProviderOf(sinkFunction: SinkFunction[RowData]): DynamicTableSink.SinkRuntimeProvider =
    SinkFunctionProvider.of(sinkFunction)
}
