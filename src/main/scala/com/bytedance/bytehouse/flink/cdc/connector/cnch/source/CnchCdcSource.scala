/*
 * Reads a table as a Flink source: a bounded snapshot paged with LIMIT and OFFSET, a stream of
 * binlog changes, or both. The enumerator is seeded once with snapshot splits and at most one
 * binlog split, which is marked by a negative id. A reader asks for a split at start and again
 * after each finished snapshot split. The binlog split's position moves forward with every emitted
 * change, and after each round that split is handed back to the same reader, so polling goes on.
 */
package com.bytedance.bytehouse.flink.cdc.connector.cnch.source

import java.util.{Collection => JCollection, List => JList, Map => JMap}

import scala.annotation.tailrec
import scala.collection.JavaConverters._
import scala.concurrent.duration._

import com.bytedance.bytehouse.commons.RetryUtils.{retrying, DelayLike, FiniteAttempt}
import com.bytedance.bytehouse.flink.api.connector.source.{AbstractSource, PartitionInfo}
import com.bytedance.bytehouse.flink.api.connector.source.reader.AbstractSplitReader
import com.bytedance.bytehouse.flink.cdc.connector.cnch.source.CnchCdcSource._
import com.bytedance.bytehouse.flink.cdc.connector.cnch.source.deserialization.DeserializationSchema
import com.bytedance.bytehouse.flink.cdc.connector.cnch.table.StartupOptions
import com.bytedance.bytehouse.flink.connector.cnch.CnchConfig
import com.bytedance.bytehouse.flink.connector.cnch.source.CnchSource.{query, splits, Enumerator, JavaSerializer, Split}
import org.apache.flink.api.connector.source._
import org.apache.flink.connector.base.source.reader.SingleThreadMultiplexSourceReaderBase
import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import org.apache.flink.table.types.logical.RowType
import org.apache.flink.types.RowKind

class CnchCdcSource[IN](columns: JList[Column], config: CnchConfig, deserializationSchema: DeserializationSchema[IN])
    extends AbstractSource[IN, Split, Seq[Split]](new JavaSerializer[Seq[Split]], new JavaSerializer[Split],
      deserializationSchema.getProducedType(rowTypeOf(columns))) {

  private val rowType = rowTypeOf(columns)
  /**
   * Plain comma-joined field names, used both as the select list and as the snapshot sort key.
   */
  private val names = rowType.getFieldNames.asScala.mkString(", ")
  private val table = s"${config.database}.${config.tableName}"
  /**
   * The optional filter is shared by the row count and the snapshot pages, so the count the splits
   * are sized from matches the rows they page through.
   */
  private val from = s"FROM $table${config.filterCondition.fold("")(condition => s" WHERE $condition")}"
  /**
   * An explicit startup option wins over a mode name, which StartupOptions.of parses and rejects
   * if unknown. With neither set, Initial is used.
   */
  private val startup = config.startupModeOption.orElse(config.startupMode.map(StartupOptions.of)).getOrElse(StartupOptions.Initial)

  /**
   * With binlog off, the source ends once its snapshot splits are read.
   */
  override def getBoundedness: Boundedness = if (config.binlog) Boundedness.CONTINUOUS_UNBOUNDED else Boundedness.BOUNDED

  override def createEnumerator(ctx: SplitEnumeratorContext[Split]): SplitEnumerator[Split, Seq[Split]] = {
    // Earliest starts the binlog at 0, so every change with _bsn above 0 is read. Initial and
    // Latest start after the current highest _bsn, or at 0 on an empty binlog.
    val binlog = if (!config.binlog) Nil else Seq(binlogSplit(
      if (startup == StartupOptions.Earliest) 0L else query(config, s"SELECT coalesce(max(_bsn), 0) FROM binlog($table)")(_.getLong(1)).head))
    // Only Initial reads a snapshot, cut into splits from the filtered row count and
    // scanSplitSize. With binlog off and Latest or Earliest, the enumerator gets no splits at all.
    val snapshot = if (startup == StartupOptions.Initial) splits(query(config, s"SELECT count(*) $from")(_.getLong(1)).head, config.scanSplitSize) else Nil
    new Enumerator(ctx, snapshot ++ binlog)
  }

  /**
   * The splits from the checkpoint seed the enumerator as they are, binlog split included.
   */
  override def restoreEnumerator(ctx: SplitEnumeratorContext[Split], splits: Seq[Split]): SplitEnumerator[Split, Seq[Split]] =
    new Enumerator(ctx, splits)

  override def createReader(ctx: SourceReaderContext): SourceReader[IN, Split] =
    new SingleThreadMultiplexSourceReaderBase[(Long, IN), IN, Split, SplitState](
      () => new AbstractSplitReader[(Long, IN), Split] {
        // A binlog split is read from its position until changes arrive or scanBinlogReadTimeout
        // milliseconds pass. A snapshot split is one page ordered by every column, with LIMIT
        // taken from totalRecords and OFFSET from initOffset; each of its rows is tagged with
        // position 0 and INSERT.
        override protected def processSplit(split: Split): JCollection[(Long, IN)] =
          (if (isBinlog(split)) changesAfter(split.partition.initOffset, System.currentTimeMillis() + config.scanBinlogReadTimeout)
          else query(config, s"SELECT $names $from ORDER BY $names LIMIT ? OFFSET ?", split.partition.totalRecords, split.partition.initOffset)(
            row => 0L -> deserializationSchema.deserialize(RowKind.INSERT, row, rowType))).asJava
        override def close(): Unit = ()
      },
      (change: (Long, IN), output: SourceOutput[IN], state: SplitState) => {
        output.collect(change._2)
        if (isBinlog(state.split)) state.split = binlogSplit(change._1)
      },
      ctx.getConfiguration,
      ctx) {
      // Asks for a split only when the reader holds none at start.
      override def start(): Unit = if (getNumberOfCurrentlyAssignedSplits == 0) ctx.sendSplitRequest()
      // A finished binlog split is added back to this reader at its advanced position, so polling
      // goes on. Any finished snapshot split leads to one request for more work.
      override protected def onSplitFinished(finished: JMap[String, SplitState]): Unit = {
        val (binlog, snapshot) = finished.values.asScala.map(_.split).toList.partition(isBinlog)
        if (binlog.nonEmpty) addSplits(binlog.asJava)
        if (snapshot.nonEmpty) ctx.sendSplitRequest()
      }
      override protected def initializedState(split: Split): SplitState = new SplitState(split)
      override protected def toSplitType(splitId: String, state: SplitState): Split = state.split
    }

  /**
   * Polls every PollInterval until a query returns changes or the deadline passes. Each query is
   * retried up to scanRetries more times, with one second between tries.
   */
  @tailrec
  private def changesAfter(position: Long, deadline: Long): Seq[(Long, IN)] = {
    val changes = retrying(query(config, s"SELECT $names, _kind, _bsn FROM binlog($table) WHERE _bsn > ? ORDER BY _bsn", position) { row =>
      // After the n table columns come _kind at column n+1 and _bsn at n+2. For example, with 3
      // fields, _kind is read from column 4 and _bsn from column 5, and the byte in _kind gives
      // the RowKind.
      row.getLong(rowType.getFieldCount + 2) -> deserializationSchema.deserialize(RowKind.fromByteValue(row.getByte(rowType.getFieldCount + 1)), row, rowType)
    })(DelayLike.fixed(1.second), FiniteAttempt(config.scanRetries + 1))
    // Once the deadline has passed, an empty result is returned, so a read of a quiet binlog is
    // bounded by the timeout.
    if (changes.nonEmpty || System.currentTimeMillis() >= deadline) changes
    else {
      Thread.sleep(PollInterval.toMillis)
      changesAfter(position, deadline)
    }
  }
}

object CnchCdcSource {

  private val PollInterval = 100.millis

  /**
   * Mutable so the emitter can advance the binlog position in place, and toSplitType returns the
   * advanced split.
   */
  final class SplitState(var split: Split)

  // The binlog split, at the sequence number of the last change read.
  private def binlogSplit(position: Long): Split = Split(PartitionInfo(-1L, 0L, position))

  /**
   * A negative id marks the binlog split; binlogSplit always uses -1.
   */
  private def isBinlog(split: Split): Boolean = split.partition.id < 0

  /**
   * Keeps only physical columns, as the row type the queries select and deserialize.
   */
  private def rowTypeOf(columns: JList[Column]): RowType =
    ResolvedSchema.of(columns).toPhysicalRowDataType.getLogicalType.asInstanceOf[RowType]
}
