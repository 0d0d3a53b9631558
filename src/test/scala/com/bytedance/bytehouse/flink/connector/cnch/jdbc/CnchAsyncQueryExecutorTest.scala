/*
 * Exercises CnchAsyncQueryExecutor against a two-row table, queries.items, reading rows both as
 * maps keyed by column name and as Flink RowData. It also checks the blank-name argument check and
 * the retry on a failing query. Each call returns a Future that the test waits on for at most ten
 * seconds. The retry delay and attempt count come in as implicits, set once for the class and
 * overridden for one call.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import scala.collection.JavaConverters._
import scala.concurrent.Await
import scala.concurrent.duration._

import com.bytedance.bytehouse.commons.RetryUtils.{DelayLike, FiniteAttempt}
import com.bytedance.bytehouse.flink.connector.cnch.{CnchConfig, CnchUtils}
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class CnchAsyncQueryExecutorTest {

  private val jdbcConfig = CnchJdbc.Config.by(CnchConfig(database = "queries", tableName = "t", gatewayHost = Some("localhost"), gatewayPort = 9000))
  /**
   * These implicits are picked up by every executor call below: a 10 ms delay and an attempt limit
   * of 3.
   */
  private implicit val retryDelay: DelayLike = 10.millis
  private implicit val retryAttempts: FiniteAttempt = 3

  @Test
  def selectsRowsAsMapsAndRowData(): Unit = {
    val conn = CnchUtils.getJdbcConnection(jdbcConfig)
    CnchJdbcConnection.executeSql("CREATE TABLE IF NOT EXISTS queries.items (id Int32, name String, price Decimal(6, 2)) ENGINE = CnchMergeTree ORDER BY id")(conn)
    CnchJdbcConnection.executeSql("INSERT INTO queries.items VALUES (1, 'a', 1.50), (2, 'b', 2.25)")(conn)
    val executor = new CnchAsyncQueryExecutor(2, jdbcConfig)
    def await[T](future: scala.concurrent.Future[T]): T = Await.result(future, 10.seconds)

    assertEquals(Seq("a", "b"), await(executor.asyncSelectAll("queries", "items")).asScala.map(_.get("name").toString).toSeq.sorted)
    // Only the named columns come back, under their names, and only for rows where id > 1, so just
    // b with id 2.
    val filtered = await(executor.asyncSelect("queries", "items", Array("name", "id"), "id > 1", "max_threads = 1")).asScala.toSeq
    assertEquals(Seq(Map("name" -> "b", "id" -> 2)), filtered.map(_.asScala.toMap))

    val rows = await(executor.asyncSelectAllRowData("queries", "items")).asScala.toSeq.sortBy(_.getInt(0))
    // Decimal(6, 2) is read with precision 6 and scale 2, so 1.50 keeps its trailing zero in the
    // string.
    assertEquals(Seq("1,a,1.50", "2,b,2.25"), rows.map(r => s"${r.getInt(0)},${r.getString(1)},${r.getDecimal(2, 6, 2)}"))
    val selected = await(executor.asyncSelectRowData("queries", "items", Array("name", "id"), "id = 1")).asScala.head
    assertEquals("a:1", s"${selected.getString(0)}:${selected.getInt(1)}")

    assertThrows(classOf[IllegalArgumentException], () => executor.asyncSelectAll("queries", " "))
    var delays = 0
    val countingDelay: DelayLike = { _ => delays += 1; 1.milli }
    // A missing table fails with SQLException; with an attempt limit of 3, the counting delay runs
    // 2 times, once before each repeat.
    assertThrows(classOf[java.sql.SQLException], () => await(executor.asyncSelectAll("queries", "missing")(countingDelay, retryAttempts)))
    assertEquals(2, delays)
    executor.close()
    conn.close()
  }
}
