/*
 * Runs JDBC queries on a thread pool with one thread per handler and returns futures of rows,
 * either as column-label maps or as RowData. Handlers are taken in turn from a shared counter and
 * locked while in use, so each handler runs one query at a time. Each query runs under the
 * caller's retry settings. Handlers and pool are built lazily on first use, and close shuts the
 * pool before closing every handler.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import java.sql.ResultSet
import java.util
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import scala.concurrent.{ExecutionContext, ExecutionContextExecutorService, Future}

import com.bytedance.bytehouse.commons.RetryUtils
import com.bytedance.bytehouse.commons.RetryUtils.{DelayLike, FiniteAttempt}
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcRowDataQueryExecutionHandler
import com.bytedance.bytehouse.flink.table.util.ResultSetRowDataConstructor
import org.apache.flink.table.data.RowData

trait AsyncQueryExecutorLike extends AutoCloseable with Serializable {

  protected def newQueryExecutionHandlers(): Seq[JdbcRowDataQueryExecutionHandler]

  @transient
  private lazy val handlers = newQueryExecutionHandlers().toVector

  @transient
  private lazy val nextHandler = new AtomicInteger()

  @transient
  private implicit lazy val executionContext: ExecutionContextExecutorService =
    ExecutionContext.fromExecutorService(Executors.newFixedThreadPool(handlers.size))

  def asyncExecuteQuery(sql: String)(implicit retryDelay: DelayLike, retryAttempts: FiniteAttempt)
  : Future[util.Collection[util.HashMap[String, Object]]] =
    Future(execute(sql)(_.executeQuery(sql, AsyncQueryExecutorLike.rowAsMap)))

  def asyncExecuteQuery(sql: String, rowConstructor: ResultSetRowDataConstructor)
                       (implicit retryDelay: DelayLike, retryAttempts: FiniteAttempt): Future[util.Collection[RowData]] =
    Future(execute(sql)(_.executeQuery(sql, rowConstructor.construct)))

  def execute[T](sql: String)(f: JdbcRowDataQueryExecutionHandler => T)
                (implicit retryDelay: DelayLike, retryAttempts: FiniteAttempt): T = RetryUtils.retrying {
    // floorMod keeps the index in range after the counter wraps past Int.MaxValue: a count of -1
    // with 3 handlers gives 2. The choice sits inside the retried block.
    val handler = handlers(Math.floorMod(nextHandler.getAndIncrement(), handlers.size))
    handler.synchronized(f(handler))
  }

  override def close(): Unit = {
    executionContext.shutdown()
    handlers.foreach(_.close())
  }
}

object AsyncQueryExecutorLike {

  private def rowAsMap(rs: ResultSet): util.HashMap[String, Object] = {
    val row = new util.HashMap[String, Object]()
    (1 to rs.getMetaData.getColumnCount).foreach(i => row.put(rs.getMetaData.getColumnLabel(i), rs.getObject(i)))
    row
  }
}
