package com.bytedance.bytehouse.flink.connector.cnch.source

import java.util

import scala.collection.JavaConverters._

import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.flink.api.connector.source.{AbstractSource, PartitionInfo}
import com.bytedance.bytehouse.flink.api.connector.source.reader.AbstractSplitReader
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.CnchJdbc
import com.bytedance.bytehouse.flink.connector.cnch.{CnchConfig, CnchUtils}
import com.bytedance.bytehouse.flink.table.util.ResultSetRowDataConstructor
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.api.connector.source._
import org.apache.flink.connector.base.source.reader.SingleThreadMultiplexSourceReaderBase
import org.apache.flink.core.io.SimpleVersionedSerializer
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.RowData
import org.apache.flink.util.InstantiationUtil

/**
 * Reads a table, with filterCondition, in splits of at most scanSplitSize rows, each a range of
 * the rows ordered by all their columns.
 */
final class CnchSource(schema: ResolvedSchema, config: CnchConfig, producedType: TypeInformation[RowData])
    extends AbstractSource[RowData, CnchSource.Split, Seq[CnchSource.Split]](
      new CnchSource.JavaSerializer[Seq[CnchSource.Split]], new CnchSource.JavaSerializer[CnchSource.Split], producedType) {

  import CnchSource._

  private val columns = schema.getColumnNames.asScala.mkString(", ")
  private val rowConstructor = ResultSetRowDataConstructor(schema)
  private val from = s"FROM ${config.database}.${config.tableName}${config.filterCondition.fold("")(c => s" WHERE $c")}"

  override def getBoundedness: Boundedness = Boundedness.BOUNDED

  override def createEnumerator(ctx: SplitEnumeratorContext[Split]): SplitEnumerator[Split, Seq[Split]] = {
    val rows = query(s"SELECT count(*) $from")(_.getLong(1)).head
    val splitSize = config.scanSplitSize.toLong
    restoreEnumerator(ctx, (0L until rows by splitSize).map(offset => Split(PartitionInfo(offset, math.min(splitSize, rows - offset), offset))))
  }

  override def restoreEnumerator(ctx: SplitEnumeratorContext[Split], splits: Seq[Split]): SplitEnumerator[Split, Seq[Split]] =
    new SplitEnumerator[Split, Seq[Split]] {
      private val remaining = scala.collection.mutable.Queue(splits: _*)
      override def start(): Unit = ()
      override def handleSplitRequest(subtask: Int, host: String): Unit =
        if (remaining.isEmpty) ctx.signalNoMoreSplits(subtask) else ctx.assignSplit(remaining.dequeue(), subtask)
      override def addSplitsBack(splits: util.List[Split], subtask: Int): Unit = remaining ++= splits.asScala
      override def addReader(subtask: Int): Unit = ()
      override def snapshotState(checkpointId: Long): Seq[Split] = remaining.toList
      override def close(): Unit = ()
    }

  override def createReader(ctx: SourceReaderContext): SourceReader[RowData, Split] =
    new SingleThreadMultiplexSourceReaderBase[RowData, RowData, Split, Split](
      () => new AbstractSplitReader[RowData, Split] {
        override protected def processSplit(split: Split): util.Collection[RowData] = query(
          s"SELECT $columns $from ORDER BY $columns LIMIT ${split.partition.totalRecords} OFFSET ${split.partition.initOffset}"
        )(rowConstructor.construct).asJava
        override def close(): Unit = ()
      },
      (row: RowData, output: SourceOutput[RowData], _: Split) => output.collect(row),
      ctx.getConfiguration,
      ctx) {
      override def start(): Unit = if (getNumberOfCurrentlyAssignedSplits == 0) ctx.sendSplitRequest()
      override protected def onSplitFinished(finished: util.Map[String, Split]): Unit = ctx.sendSplitRequest()
      override protected def initializedState(split: Split): Split = split
      override protected def toSplitType(splitId: String, split: Split): Split = split
    }

  private def query[T](sql: String)(row: java.sql.ResultSet => T): Seq[T] =
    Using.resource(CnchUtils.getJdbcStatement(None, CnchJdbc.Config.by(config))) { statement =>
      Using.resource(statement().executeQuery(sql))(rs => Iterator.continually(rs).takeWhile(_.next()).map(row).toList)
    }
}

object CnchSource {

  final case class Split(partition: PartitionInfo[Long]) extends SourceSplit {
    override def splitId(): String = partition.id.toString
  }

  final class JavaSerializer[T] extends SimpleVersionedSerializer[T] with Serializable {
    override def getVersion: Int = 1
    override def serialize(obj: T): Array[Byte] = InstantiationUtil.serializeObject(obj)
    override def deserialize(version: Int, bytes: Array[Byte]): T =
      InstantiationUtil.deserializeObject[T](bytes, getClass.getClassLoader)
  }
}
