/*
 * Reads a CNCH table as Flink RowData through the CDC source, and holds the parts for cutting a
 * table by row offsets: a split type, a Java-serialization state serializer, a queue-based
 * enumerator and a parameterised query helper. splits cuts a row count into fixed-size ranges, and
 * the enumerator hands them to readers one per request. query fetches rows with Long parameters
 * bound in order.
 */
package com.bytedance.bytehouse.flink.connector.cnch.source

import java.sql.ResultSet
import java.util

import scala.collection.JavaConverters._

import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.flink.api.connector.source.PartitionInfo
import com.bytedance.bytehouse.flink.cdc.connector.cnch.source.CnchCdcSource
import com.bytedance.bytehouse.flink.cdc.connector.cnch.source.deserialization.RowDataDeserializationSchema
import com.bytedance.bytehouse.flink.cdc.connector.cnch.table.StartupOptions
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.CnchJdbc
import com.bytedance.bytehouse.flink.connector.cnch.{CnchConfig, CnchUtils}
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.api.connector.source.{SourceSplit, SplitEnumerator, SplitEnumeratorContext}
import org.apache.flink.core.io.SimpleVersionedSerializer
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.RowData
import org.apache.flink.util.InstantiationUtil

/**
 * The caller's config is copied with binlog forced off and the startup mode fixed to Initial,
 * whatever it held before.
 */
final class CnchSource(schema: ResolvedSchema, config: CnchConfig, producedType: TypeInformation[RowData])
    extends CnchCdcSource[RowData](schema.getColumns, config.copy(binlog = false, startupModeOption = Some(StartupOptions.Initial)),
      new RowDataDeserializationSchema)

object CnchSource {

  final case class Split(partition: PartitionInfo[Long]) extends SourceSplit {
    override def splitId(): String = partition.id.toString
  }

  /**
   * The version is always 1, and deserialize ignores the version it gets. Any change to a
   * serialized class must therefore stay readable by Java serialization. Objects are read with
   * this class's class loader.
   */
  final class JavaSerializer[T] extends SimpleVersionedSerializer[T] with Serializable {
    override def getVersion: Int = 1
    override def serialize(obj: T): Array[Byte] = InstantiationUtil.serializeObject(obj)
    override def deserialize(version: Int, bytes: Array[Byte]): T =
      InstantiationUtil.deserializeObject[T](bytes, getClass.getClassLoader)
  }

  /**
   * Keeps unassigned splits in a first-in first-out queue. Each request takes the head, or signals
   * no more splits to that subtask once the queue is empty. Splits handed back go to the tail. A
   * checkpoint holds only the splits still queued, not those already assigned.
   */
  final class Enumerator(ctx: SplitEnumeratorContext[Split], splits: Seq[Split]) extends SplitEnumerator[Split, Seq[Split]] {
    private val remaining = scala.collection.mutable.Queue(splits: _*)
    override def start(): Unit = ()
    override def handleSplitRequest(subtask: Int, host: String): Unit =
      if (remaining.isEmpty) ctx.signalNoMoreSplits(subtask) else ctx.assignSplit(remaining.dequeue(), subtask)
    override def addSplitsBack(splits: util.List[Split], subtask: Int): Unit = remaining ++= splits.asScala
    override def addReader(subtask: Int): Unit = ()
    override def snapshotState(checkpointId: Long): Seq[Split] = remaining.toList
    override def close(): Unit = ()
  }

  /**
   * Example: rows = 25 and splitSize = 10 give offsets 0, 10 and 20 with sizes 10, 10 and 5. rows
   * = 0 gives no split, and a splitSize of 0 makes the range throw.
   */
  def splits(rows: Long, splitSize: Int): Seq[Split] =
    (0L until rows by splitSize).map(offset => Split(PartitionInfo(offset, math.min(splitSize, rows - offset), offset)))

  /**
   * Opens a prepared statement through CnchUtils and binds params as Longs at JDBC positions 1, 2,
   * … in the given order. Each row is mapped to T while iterating. Every row is collected into a
   * List before the result set and then the statement are closed, so row must finish its work
   * inside the call.
   */
  def query[T](config: CnchConfig, sql: String, params: Long*)(row: ResultSet => T): Seq[T] =
    Using.resource(CnchUtils.getJdbcPreparedStatement(sql, CnchJdbc.Config.by(config))) { statement =>
      params.zipWithIndex.foreach { case (param, index) => statement().setLong(index + 1, param) }
      Using.resource(statement().executeQuery())(rs => Iterator.continually(rs).takeWhile(_.next()).map(row).toList)
    }
}
