/*
 * Splits added through handleSplitsChanges wait in a shared set, and each fetch drains that set
 * one split at a time through the subclass's processSplit, returning all drained splits' records
 * together and reporting each as finished. A wakeUp call raises a flag that stops the drain before
 * the next split, while each fetch first clears that flag, so a wakeUp that arrives between
 * fetches is discarded.
 */
package com.bytedance.bytehouse.flink.api.connector.source.reader

import java.io.IOException
import com.bytedance.bytehouse.commons.Implicits.TryOps
import com.bytedance.bytehouse.commons.atomic.Atomic
import org.apache.flink.api.connector.source.SourceSplit
import org.apache.flink.connector.base.source.reader.{RecordsBySplits, RecordsWithSplitIds}
import org.apache.flink.connector.base.source.reader.splitreader.{SplitReader, SplitsChange}
import scala.util.Try

abstract class AbstractSplitReader[E, S <: SourceSplit] extends SplitReader[E, S] {
  private val isWakeUp = Atomic(false)
  /**
   * Being a set, a split equal to one already pending is dropped, and the order in which splits
   * are taken is not fixed.
   */
  private val unprocessedSplits = scala.collection.mutable.Set.empty[S]

  final override def fetch(): RecordsWithSplitIds[E] = {
    val finishedSplits = scala.collection.mutable.Set.empty[String]
    val recordsBySplit = Try {
      isWakeUp.compareAndSet(expect = true, update = false)
      doFetch(Map.empty, finishedSplits)
    }.getOrElseThrow(err => new IOException("Error while reading split", err))

    import scala.collection.JavaConverters._
    new RecordsBySplits(
      recordsBySplit.asJava,
      finishedSplits.asJava
    )
  }

  protected def processSplit(split: S): java.util.Collection[E]

  final override def handleSplitsChanges(splitsChanges: SplitsChange[S]): Unit = {
    import scala.collection.JavaConverters._
    unprocessedSplits ++= splitsChanges.splits().asScala
  }

  final override def wakeUp(): Unit = isWakeUp.compareAndSet(expect = false, update = true)

  private def doFetch(processedRecords: Map[String, java.util.Collection[E]], finishedSplits: scala.collection.mutable.Set[String]): Map[String, java.util.Collection[E]] = {
    // Checked before each split, so a split that has already started still completes and is
    // returned in this batch.
    if (isWakeUp() || unprocessedSplits.isEmpty) {
      processedRecords
    } else {
      val split = unprocessedSplits.head
      unprocessedSplits -= split
      val newRecords = processSplit(split)
      finishedSplits += split.splitId()
      doFetch(processedRecords + (split.splitId() -> newRecords), finishedSplits)
    }
  }
}
