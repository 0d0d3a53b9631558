/*
 * Wraps one output format as a checkpointed Flink sink: open, invoke and close pass straight to
 * the format, and when a job restores, the format gets back the records held in operator list
 * state. Flink calls initializeState before open, so restore reaches the format before it is
 * opened.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import scala.collection.JavaConverters._

import org.apache.flink.api.common.state.{ListState, ListStateDescriptor}
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.configuration.Configuration
import org.apache.flink.runtime.state.FunctionInitializationContext
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction
import org.apache.flink.streaming.api.functions.sink.{RichSinkFunction, SinkFunction}

abstract class AbstractClickHouseSinkFunction[A, S](protected val outputFormat: ClickHouseOutputFormatLike[A, S])
    extends RichSinkFunction[A]
    with CheckpointedFunction {

  @transient
  protected var recordsCarriedForward: ListState[S] = _

  override def initializeState(ctx: FunctionInitializationContext): Unit = {
    // The state is registered under a fixed name with AnyRef type information cast to S, so its
    // elements go through Flink's generic serializer.
    recordsCarriedForward = ctx.getOperatorStateStore.getListState(
      new ListStateDescriptor[S]("records-carried-forward", TypeInformation.of(classOf[AnyRef]).asInstanceOf[TypeInformation[S]]))
    if (ctx.isRestored) outputFormat.restore(recordsCarriedForward.get().asScala.toSeq)
  }

  override def open(parameters: Configuration): Unit = outputFormat.open()

  override def invoke(value: A, context: SinkFunction.Context): Unit = outputFormat.write(value)

  override def close(): Unit = outputFormat.close()
}

trait ClickHouseOutputFormatLike[A, S] extends Serializable {
  def open(): Unit

  def write(record: A): Unit

  def flush(): Unit

  def restore(carriedForward: Seq[S]): Unit

  def close(): Unit
}
