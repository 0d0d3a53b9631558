/*
 * Base for key lookups over JDBC. Each calling thread lazily gets its own prepared statement, and
 * the key row is serialized into that statement's parameters. The query runs under retry, and each
 * result row becomes RowData through a constructor built from the field types. Statements from all
 * threads are gathered in one queue so close can release them before the connection. open must run
 * first, because it sets the metrics that each lookup updates.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import java.sql.{PreparedStatement, ResultSet}
import java.util.concurrent.ConcurrentLinkedQueue

import scala.concurrent.duration._

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.RetryUtils
import com.bytedance.bytehouse.commons.RetryUtils.{DelayLike, FiniteAttempt}
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseLookupMetrics
import com.bytedance.bytehouse.flink.table.util.ResultSetRowDataConstructor
import com.bytedance.bytehouse.jdbc.{JdbcConnectionOctopus, JdbcOctopus, JdbcStatementOctopus}
import com.bytedance.bytehouse.table.SettingsArgs
import org.apache.flink.metrics.MetricGroup
import org.apache.flink.table.data.RowData
import org.apache.flink.table.functions.{FunctionContext, UserDefinedFunction}
import org.apache.flink.table.types.DataType

trait ClickHouseLookupFunctionLike[C <: ClickHouseSourceConfigLike] extends UserDefinedFunction {

  val config: C
  val fieldNames: Array[String]
  val fieldTypes: Array[DataType]
  val keyNames: Array[String]

  /**
   * Each key's type is taken at that key's position in fieldNames; a key missing from fieldNames
   * gives index -1, and reading its type throws.
   */
  lazy val keyTypes: Array[DataType] = keyNames.map(key => fieldTypes(fieldNames.indexOf(key)))

  protected def shardDiscovery: Serializable

  protected implicit def jdbcConnection: JdbcConnectionOctopus[_]

  protected def getLookupMetrics: MetricGroup => AbstractClickHouseLookupMetrics

  protected def keyRowSerializer: ClickHouseRowSerializerLike

  protected def newLookupPreparedStatement(): JdbcOctopus[PreparedStatement, _]

  protected def newLookupStatement(): JdbcStatementOctopus[_]

  protected val commonLookupSettings: SettingsArgs

  @transient
  private lazy val rowConstructor = new ResultSetRowDataConstructor(fieldTypes.map(_.getLogicalType))

  @transient
  private lazy val statements = new ConcurrentLinkedQueue[JdbcOctopus[PreparedStatement, _]]()

  @transient
  private lazy val statementOfThread = ThreadLocal.withInitial[JdbcOctopus[PreparedStatement, _]] { () =>
    val statement = newLookupPreparedStatement()
    statements.add(statement)
    statement
  }

  @transient
  protected var metrics: AbstractClickHouseLookupMetrics = _

  override def open(context: FunctionContext): Unit = metrics = getLookupMetrics(context.getMetricGroup)

  override def close(): Unit = {
    statements.forEach(_.close())
    jdbcConnection.close()
  }

  /**
   * The metrics count one key and the rows found only after a lookup succeeds; a lookup that fails
   * every attempt records nothing.
   */
  protected def lookupRows(keyRow: RowData): Seq[RowData] = retryingLookup {
    val statement = statementOfThread.get()()
    bind(statement, keyRowSerializer.serialize(keyRow))
    rowsOf(statement.executeQuery())
  }.tap(rows => metrics.lookedUp(1, rows.size))

  protected def retryingLookup[T](lookup: => T): T =
    // Passes a fixed 10 ms delay and lookupMaxRetries + 1 as the attempt bound, which is 4 when
    // retries is 3.
    RetryUtils.retrying(lookup)(DelayLike.fixed(10.millis), FiniteAttempt(config.lookupMaxRetries + 1))

  protected def bind(statement: PreparedStatement, values: Seq[AnyRef]): Unit =
    // JDBC parameters are 1-based, so values (a, b) bind to positions 1 and 2.
    values.zipWithIndex.foreach { case (value, index) => statement.setObject(index + 1, value) }

  protected def rowsOf(rs: ResultSet): Seq[RowData] =
    // The same cursor repeats while next() succeeds, and each step builds a row from its current
    // position; toList reads every row before finally closes the set.
    try Iterator.continually(rs).takeWhile(_.next()).map(rowConstructor.construct).toList
    finally rs.close()
}

trait ClickHouseRowSerializerLike extends Serializable {
  def serialize(row: RowData): Array[AnyRef]
}
