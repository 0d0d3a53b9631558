/*
 * Buffers Flink rows for one CNCH table and writes them in JDBC batches, either as plain inserts
 * or as upserts with deletes. Each accepted record becomes a Pending entry holding a statement
 * index, a parameter binder and, for serialized rows, the values kept for checkpoint state. write
 * adds entries and flushes at flushBatchSize, and a single-thread timer also flushes every
 * flushInterval; a timer failure is stored and rethrown by the next write. flush binds entries in
 * arrival order and retries SQLExceptions with capped exponential backoff. All buffer access is
 * synchronized on the format instance.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import java.io.IOException
import java.sql.{PreparedStatement, SQLException}
import java.util.concurrent.{Executors, ScheduledExecutorService, TimeUnit}

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils
import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseCheckpointing.State
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseOutputFormatLike
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.{CnchJdbc, CnchJdbcPreparedStatementOctopus}
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseShardMetrics
import com.bytedance.bytehouse.flink.table.catalog.ClickHouseToFlinkTableDataTypeAdapter
import com.bytedance.bytehouse.flink.table.jdbc.JdbcStatementBuilder
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import org.apache.flink.api.common.state.ListState
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.RowData
import org.apache.flink.types.RowKind
import org.apache.logging.log4j.LogManager

sealed abstract class CnchShardOutputFormat[A <: RowData](protected val config: CnchConfig, schema: ResolvedSchema)
    extends ClickHouseOutputFormatLike[A, State[A]] {

  import CnchShardOutputFormat._

  @transient
  private lazy val log = LogManager.getLogger(getClass)

  /**
   * Written into the SQL and log messages as database.table without quoting.
   */
  protected val tableName = s"${config.database}.${config.tableName}"

  // The schema itself is not serializable.
  protected val columnNames: Array[String] = schema.getColumnNames.asScala.toArray

  private val columnTypes = schema.getColumnDataTypes.asScala.toArray

  /**
   * None when the Flink schema declares no primary key; Upsert then asks the server for the
   * table's unique key.
   */
  protected val primaryKeyNames: Option[Seq[String]] =
    Some(schema.getPrimaryKey).filter(_.isPresent).map(_.get().getColumns.asScala.toList)

  /**
   * Nulls are bound as SQL null rather than defaults, and MAP and ROW values are sent as quoted
   * strings.
   */
  protected lazy val serializer = new CnchRowSerializer(
    columnNames, columnTypes, config.timestampOffsetWithFallback, treatNullAsDefault = false, writeJsonAsString = true)

  /**
   * Built only when the resolved validation mode is enabled; with None, write accepts every
   * record.
   */
  @transient
  private lazy val validator = Some(config.resolvedSinkDataValidationMode).filter(_.isEnabled).map { mode =>
    new CnchRowDataValidator(columnNames, columnTypes, mode.throwExceptionUponInvalid, config.logInvalidFieldValue)
  }

  @transient
  private lazy val pending = ArrayBuffer.empty[Pending[A]]

  // Set on open, on the task; empty until then, so they serialize.
  private var statements: IndexedSeq[CnchJdbcPreparedStatementOctopus] = IndexedSeq.empty

  private var flusher: Option[ScheduledExecutorService] = None

  /**
   * Written by the timer thread and read by write on the task thread, hence volatile.
   */
  @volatile
  private var flushFailure: Option[Throwable] = None

  protected def statementSqls: IndexedSeq[String]

  protected def pendingOf(record: A): Option[Pending[A]]

  /**
   * Index 1 is the delete statement and 0 the insert, matching the order of Upsert's
   * statementSqls; Insert has only index 0 and never passes isDelete true.
   */
  protected final def valuesPending(values: Array[AnyRef], isDelete: Boolean): Pending[A] =
    Pending(if (isDelete) 1 else 0, bindAll(values), Some(State[A](isDelete, values)))

  override def open(): Unit = {
    val jdbcConfig = CnchJdbc.Config.by(config)
    // Statements line up by index with statementSqls, which is what Pending.statementIndex refers
    // to.
    statements = statementSqls.map(CnchUtils.getJdbcPreparedStatement(_, jdbcConfig))
    val interval = config.flushInterval.toMillis
    flusher = Some(Executors.newSingleThreadScheduledExecutor())
    // Fixed delay means the next run is timed from the end of the previous flush, so slow flushes
    // never overlap.
    flusher.foreach(_.scheduleWithFixedDelay(() => flushInBackground(), interval, interval, TimeUnit.MILLISECONDS))
  }

  override def write(record: A): Unit = synchronized {
    // After a background flush fails, every later write fails with that cause until the job
    // restarts.
    flushFailure.foreach(failure => throw new IOException("Failed to flush to CNCH", failure))
    if (config.logRecordsIn) log.info(s"Record in: $record")
    // Records rejected by the validator, or for which pendingOf gives None, are dropped without
    // error.
    if (validator.forall(_.validate(record))) pendingOf(record).foreach(pending += _)
    if (pending.size >= config.flushBatchSize) flush()
  }

  override def flush(): Unit = synchronized {
    if (pending.nonEmpty) {
      // If every retry fails the exception escapes before clear, so the same entries stay pending
      // and are sent again by the next flush.
      withRetries(attempt = 0)(executeInOrder())
      if (config.logRecordsOut) log.info(s"Flushed ${pending.size} records to $tableName")
      pending.clear()
    }
  }

  /**
   * Drain mode writes the buffer out before the checkpoint; otherwise only the entries that kept
   * state go into it, so entries bound by a user DML are left out.
   */
  def checkpoint(checkpointId: Long, collector: ListState[State[A]]): Unit =
    if (config.isCheckpointDrainBuffer) flush()
    else synchronized(pending.flatMap(_.state).foreach(collector.add))

  /**
   * Restored rows are appended after anything already pending and re-bound with plain positional
   * parameters.
   */
  override def restore(carriedForward: Seq[State[A]]): Unit = synchronized {
    pending ++= carriedForward.map(state => valuesPending(state.values, state.isDelete))
  }

  override def close(): Unit = {
    // Stops further timer runs, then flushes what remains; the statements are closed even if that
    // last flush throws.
    flusher.foreach(_.shutdown())
    try flush()
    finally statements.foreach(_.close())
  }

  private def flushInBackground(): Unit =
    // Any error, not only SQL errors, is kept so the task thread can see it on its next write.
    try flush()
    catch { case failure: Throwable => flushFailure = Some(failure) }

  private def executeInOrder(): Unit = {
    // Consecutive entries for the same statement share one batch, so order across statements is
    // kept. Example: indices 0,0,1,0 run three executeBatch calls: after the two inserts, after
    // the delete, and at the end. The start value -1 means nothing has been batched yet.
    val lastIndex = pending.foldLeft(-1) { (previous, write) =>
      if (previous >= 0 && previous != write.statementIndex) statements(previous)().executeBatch()
      val statement = statements(write.statementIndex)()
      write.bind(statement)
      statement.addBatch()
      write.statementIndex
    }
    if (lastIndex >= 0) statements(lastIndex)().executeBatch()
  }

  /**
   * Each retry closes every statement, sleeps, then re-runs the whole pending list. With
   * flushMaxRetries 3 there are up to four attempts, sleeping 100, 200 and 400 ms, each capped by
   * jdbcMaxRetryBackoff. Non-SQL errors and the last failure propagate.
   */
  private def withRetries(attempt: Int)(flushing: => Unit): Unit =
    try flushing
    catch {
      case e: SQLException if attempt < config.flushMaxRetries =>
        log.warn(s"Flush to $tableName failed, retrying (${attempt + 1}/${config.flushMaxRetries})", e)
        statements.foreach(_.close())
        Thread.sleep(math.min(RetryBackoffMillis << attempt, config.jdbcMaxRetryBackoff.toMillis))
        withRetries(attempt + 1)(flushing)
    }
}

object CnchShardOutputFormat {

  /**
   * Base of the backoff, doubled for each further attempt.
   */
  private val RetryBackoffMillis = 100L

  def build(config: CnchConfig, schema: BasicTableSchema, metricsOpt: Option[AbstractClickHouseShardMetrics],
            sinkMode: SinkMode): CnchShardOutputFormat[RowData] = sinkMode match {
    // Only Insert uses the given BasicTableSchema; the upsert modes take their schema from the
    // sink mode, and any other mode is rejected.
    case SinkMode.Insert => new Insert[RowData](config, ClickHouseToFlinkTableDataTypeAdapter.adaptSchema(schema, Seq.empty), None)
    case upsert: SinkMode.UpsertLike => new Upsert[RowData](config, upsert.schema, upsert)
    case unsupported => throw new IllegalArgumentException(s"Unsupported sink mode: $unsupported")
  }

  final case class Pending[A](statementIndex: Int, bind: PreparedStatement => Unit, state: Option[State[A]])

  /**
   * JDBC parameters are 1-based, so value 0 binds to parameter 1.
   */
  private def bindAll(values: Array[AnyRef])(statement: PreparedStatement): Unit =
    values.indices.foreach(index => statement.setObject(index + 1, values(index)))

  final class Insert[A <: RowData](config: CnchConfig, schema: ResolvedSchema, dml: Option[(String, JdbcStatementBuilder)])
      extends CnchShardOutputFormat[A](config, schema) {

    override protected def statementSqls: IndexedSeq[String] =
      // A user DML replaces the generated insert over all columns.
      IndexedSeq(dml.map(_._1).getOrElse(ClickHouseSqlUtils.sqlInsert(tableName, columnNames)))

    override protected def pendingOf(record: A): Option[Pending[A]] = dml match {
      // With a user DML every record is taken whatever its row kind, bound by the user's builder,
      // and kept without checkpoint state.
      case Some((_, statementBuilder)) => Some(Pending(0, statementBuilder.accept(_, record), None))
      // Without a DML only inserts and update-afters are written; update-befores and deletes are
      // dropped.
      case None if record.getRowKind == RowKind.INSERT || record.getRowKind == RowKind.UPDATE_AFTER =>
        Some(valuesPending(serializer.serialize(record), isDelete = false))
      case None => None
    }
  }

  /**
   * Inserts rows, which the server's unique key makes replace the rows with their key, and deletes
   * the rows of deleted keys unless the sink mode takes no deletes. Update-befores are skipped: the
   * update-after replaces the row.
   */
  final class Upsert[A <: RowData](config: CnchConfig, schema: ResolvedSchema, sinkMode: SinkMode)
      extends CnchShardOutputFormat[A](config, schema) {

    /**
     * The two no-delete modes drop DELETE rows; every other mode sends them to the delete
     * statement.
     */
    private val takesDeletes = sinkMode match {
      case SinkMode.UpsertNoDelete(_) | SinkMode.UpsertAllNoDelete(_) => false
      case _ => true
    }

    /**
     * Uses the Flink primary key if declared, else the table's unique key read from the server;
     * the client is closed after the read and a failure is rethrown. Being lazy, the lookup first
     * runs when open builds the statements.
     */
    private lazy val keyNames: Seq[String] = primaryKeyNames.getOrElse(
      Using(new ByteHouseCdwClient(config))(_.getCachedTableDdlInfo(config.database, config.tableName).colNamesUniqueKey.toSeq).get)

    /**
     * With keys id and region the delete reads "DELETE FROM db.t WHERE id = ? AND region = ?"; its
     * index 1 matches valuesPending for deletes.
     */
    override protected def statementSqls: IndexedSeq[String] = IndexedSeq(
      ClickHouseSqlUtils.sqlInsert(tableName, columnNames),
      s"DELETE FROM $tableName WHERE ${keyNames.map(key => s"$key = ?").mkString(" AND ")}")

    override protected def pendingOf(record: A): Option[Pending[A]] = record.getRowKind match {
      case RowKind.INSERT | RowKind.UPDATE_AFTER => Some(valuesPending(serializer.serialize(record), isDelete = false))
      case RowKind.DELETE if takesDeletes =>
        val values = serializer.serialize(record)
        // Key values are taken from the fully serialized row by column position, in keyNames
        // order, matching the WHERE placeholders.
        Some(valuesPending(keyNames.map(key => values(columnNames.indexOf(key))).toArray, isDelete = true))
      case _ => None
    }
  }

}
