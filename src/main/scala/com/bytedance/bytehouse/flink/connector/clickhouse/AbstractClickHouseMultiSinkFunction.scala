/*
 * Routes each record to an output format chosen by its target table. The serializer splits a
 * record into a qualified table name and a row, and a map holds one format per table together with
 * the time it was last written. Formats are made by the subclass on first use and closed once idle
 * longer than cleanupInterval, a check run on every record. A checkpoint flushes every open
 * format, close shuts and forgets them all, and this class keeps no operator state of its own.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import java.sql.Driver

import scala.collection.mutable
import scala.concurrent.duration.Duration

import com.bytedance.bytehouse.flink.connector.clickhouse.AbstractClickHouseMultiSinkFunction.RecordSerializer
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseShardMetrics
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import com.bytedance.bytehouse.flink.table.catalog.ClickHouseToFlinkTableDataTypeAdapter
import com.bytedance.bytehouse.jdbc.JdbcStatementOctopus
import com.bytedance.bytehouse.table.QualifiedTableName
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import org.apache.flink.runtime.state.{FunctionInitializationContext, FunctionSnapshotContext}
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction
import org.apache.flink.streaming.api.functions.sink.{RichSinkFunction, SinkFunction}
import org.apache.flink.table.data.RowData

abstract class AbstractClickHouseMultiSinkFunction[IN](
    tableCache: ClickHouseTableCache,
    cleanupInterval: Duration,
    serializer: RecordSerializer[IN])
    extends RichSinkFunction[IN]
    with CheckpointedFunction {

  protected type AbstractMultiSinkOutputFormat = ClickHouseOutputFormatLike[RowData, _]

  /**
   * Transient and lazy, so each deserialized instance starts with no formats; the Long is the
   * wall-clock millisecond of the table's last write.
   */
  @transient
  private lazy val outputFormats = mutable.Map.empty[QualifiedTableName, (AbstractMultiSinkOutputFormat, Long)]

  protected def getJdbcStatementOctopus[T <: Driver](qualifiedTableName: QualifiedTableName): JdbcStatementOctopus[T]

  protected def createOutputFormat(qualifiedTableName: QualifiedTableName,
                                   metricsOpt: Option[AbstractClickHouseShardMetrics]): AbstractMultiSinkOutputFormat

  protected def setOutputFormatContext(outputFormat: AbstractMultiSinkOutputFormat): Unit = outputFormat.open()

  protected def createSinkMode(config: ClickHouseSinkConfigLike, schema: BasicTableSchema, uniqueKeys: Seq[String]): SinkMode = {
    val resolvedSchema = ClickHouseToFlinkTableDataTypeAdapter.adaptSchema(schema, uniqueKeys)
    // The Upsert fallback, built from the adapted schema, is offered only when the table has
    // unique keys; with none, getSinkMode receives None as the fallback.
    config.getSinkMode(None, resolvedSchema, Some(SinkMode.Upsert(resolvedSchema)).filter(_ => uniqueKeys.nonEmpty))
  }

  override def invoke(value: IN, context: SinkFunction.Context): Unit = {
    val now = System.currentTimeMillis()
    val (table, row) = serializer.serialize(value)
    val outputFormat = outputFormats.get(table).map(_._1).getOrElse(createOutputFormat(table, None))
    // Refreshing the timestamp before the sweep keeps the table just written out of it.
    outputFormats(table) = outputFormat -> now
    outputFormat.write(row)
    // The comparison is strictly greater: with a 60 s interval, a format last used at 0 ms is
    // closed by the first record that arrives after 60000 ms, for example at 60001.
    outputFormats.collect { case (idle, (format, lastUsed)) if now - lastUsed > cleanupInterval.toMillis =>
      format.close()
      outputFormats -= idle
    }
  }

  override def snapshotState(context: FunctionSnapshotContext): Unit = outputFormats.values.foreach(_._1.flush())

  override def initializeState(context: FunctionInitializationContext): Unit = ()

  override def close(): Unit = {
    outputFormats.values.foreach(_._1.close())
    outputFormats.clear()
  }
}

object AbstractClickHouseMultiSinkFunction {

  trait RecordSerializer[IN] extends Serializable {
    def serialize(record: IN): (QualifiedTableName, RowData)
  }

}
