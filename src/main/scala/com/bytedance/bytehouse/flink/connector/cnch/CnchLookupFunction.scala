/*
 * Implements Flink lookup joins against a CNCH table in three forms, all built on
 * CnchLookupFunctionBase for the connection, key serialization, binding, retries and metrics. Sync
 * answers each key row on the calling thread, and Async runs the same per-key lookup on a fixed
 * pool of lookupAsyncScaleFactor threads. AsyncBatch queues keys with their futures and answers a
 * whole queue with one query. That queue is sent when it reaches lookupMaxBatchSize, or else on a
 * timer. The "size" strategy arms a straggler timeout from the first queued key, and any other
 * strategy sends on a fixed interval. Each close shuts its executor down before the base cleanup.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import java.util.{Collection => JCollection}
import java.util.concurrent.{CompletableFuture, Executors, ScheduledExecutorService, TimeUnit}

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.util.{Failure, Success, Try}

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.connector.cnch.util.ByteHouseCdwSqlUtils
import org.apache.flink.table.data.{GenericRowData, RowData}
import org.apache.flink.table.functions.{AsyncLookupFunction, FunctionContext, LookupFunction}
import org.apache.flink.table.types.DataType

object CnchLookupFunction {

  final class Sync(val config: CnchConfig, val fieldNames: Array[String], val fieldTypes: Array[DataType], val keyNames: Array[String])
      extends LookupFunction with CnchLookupFunctionBase {

    override def lookup(keyRow: RowData): JCollection[RowData] = lookupRows(keyRow).asJava
  }

  final class Async(val config: CnchConfig, val fieldNames: Array[String], val fieldTypes: Array[DataType], val keyNames: Array[String])
      extends AsyncLookupFunction with CnchLookupFunctionBase {

    /**
     * Transient and lazy so the pool is created on the task after deserialization, not when the
     * function is built.
     */
    @transient
    private lazy val executor = Executors.newFixedThreadPool(config.lookupAsyncScaleFactor)

    override def asyncLookup(keyRow: RowData): CompletableFuture[JCollection[RowData]] =
      CompletableFuture.supplyAsync(() => lookupRows(keyRow).asJava, executor)

    override def close(): Unit = {
      executor.shutdown()
      super.close()
    }
  }

  final class AsyncBatch(val config: CnchConfig, val fieldNames: Array[String], val fieldTypes: Array[DataType], val keyNames: Array[String])
      extends AsyncLookupFunction with CnchLookupFunctionBase {

    /**
     * Shared by the task thread and the batcher thread; every read and change happens while
     * synchronized on the buffer itself.
     */
    @transient
    private lazy val waiting = ArrayBuffer.empty[(Seq[AnyRef], CompletableFuture[JCollection[RowData]])]

    @transient
    private lazy val batcher: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    /**
     * Any strategy string other than "size" selects the fixed-interval timer started in open.
     */
    private val isBySize = config.lookupBatchStrategy == "size"

    /**
     * Read the key columns back out of result rows by their position in fieldNames, so each result
     * row can be matched to the serialized key a caller queued.
     */
    private lazy val keyGetters = keyNames.map { key =>
      val index = fieldNames.indexOf(key)
      RowData.createFieldGetter(fieldTypes(index).getLogicalType, index)
    }

    override def open(context: FunctionContext): Unit = {
      super.open(context)
      val interval = config.lookupMaxBatchInterval.toMillis
      // The interval timer first fires one interval after open; a tick that finds the queue empty
      // sends no query.
      if (!isBySize) batcher.scheduleWithFixedDelay(() => lookupWaiting(), interval, interval, TimeUnit.MILLISECONDS)
    }

    override def asyncLookup(keyRow: RowData): CompletableFuture[JCollection[RowData]] = {
      val future = new CompletableFuture[JCollection[RowData]]()
      val isFull = waiting.synchronized {
        waiting += (keyRowSerializer.serialize(keyRow).toSeq -> future)
        // Under the size strategy the first key into an empty queue arms a one-shot timer, so a
        // partial batch still goes out after lookupBatchStragglerTimeout.
        if (isBySize && waiting.size == 1)
          batcher.schedule((() => lookupWaiting()): Runnable, config.lookupBatchStragglerTimeout.toMillis, TimeUnit.MILLISECONDS)
        // Example: with lookupMaxBatchSize 100, the 100th queued key makes isFull true; the batch
        // is then handed to the batcher thread outside the lock, and an earlier straggler timer
        // may later fire on an empty or newer queue.
        waiting.size >= config.lookupMaxBatchSize
      }
      if (isFull) batcher.execute(() => lookupWaiting())
      future
    }

    private def lookupWaiting(): Unit = {
      // Takes and clears the whole queue in one locked step, so keys arriving while the query runs
      // go into the next batch.
      val batch = waiting.synchronized(waiting.toList.tap(_ => waiting.clear()))
      // Equal keys are queried once, yet every waiting future, duplicates included, is completed
      // with the rows of its key.
      val keys = batch.map(_._1).distinct
      if (keys.nonEmpty) Try(retryingLookup {
        // The statement is built for keys.size keys, and its parameters are bound from the key
        // values flattened in key order.
        val statement = jdbcConnection().prepareStatement(ByteHouseCdwSqlUtils.sqlBatchLookup(fieldNames, keyNames, keys.size, config))
        try {
          bind(statement, keys.flatten)
          rowsOf(statement.executeQuery())
        } finally statement.close()
      }) match {
        case Success(rows) =>
          metrics.lookedUp(keys.size, rows.size)
          // Rows are grouped by their re-serialized key columns, which must equal the bytes queued
          // in asyncLookup to match; a key with no rows completes with an empty collection.
          val rowsByKey = rows.groupBy(row => keyRowSerializer.serialize(GenericRowData.of(keyGetters.map(_.getFieldOrNull(row)): _*)).toSeq)
          batch.foreach { case (key, future) => future.complete(rowsByKey.getOrElse(key, Nil).asJava) }
        // A failure that outlasts the retries fails every future in the batch with the same
        // exception.
        case Failure(e) => batch.foreach(_._2.completeExceptionally(e))
      }
    }

    override def close(): Unit = {
      batcher.shutdown()
      super.close()
    }
  }
}
