/*
 * Runs rows through CNCH sink functions in a local Flink job and checks which rows reach the
 * target table. Each test builds a sink, and run feeds it a fixed list of (id, name) rows in a
 * single-parallelism job that it executes to completion. The test then reads the table back with
 * the imported rows helper; createTable and config also come from imports. The first test covers
 * the builder path and a user-written INSERT statement. The second covers the log and throw
 * validation modes against a VARCHAR(3) column.
 */
package com.bytedance.bytehouse.flink.connector.cnch.api.java

import scala.collection.JavaConverters._
import scala.concurrent.duration._

import com.bytedance.bytehouse.flink.connector.cnch.SinkTestSupport._
import com.bytedance.bytehouse.flink.connector.cnch.api.scala._
import com.bytedance.bytehouse.flink.table.jdbc.JdbcStatementBuilder
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment
import org.apache.flink.streaming.api.functions.sink.SinkFunction
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.data.{GenericRowData, RowData, StringData}
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo
import org.apache.flink.table.types.logical.{IntType, VarCharType}
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class CnchSinkTest {

  private def row(id: Int, name: String): RowData = GenericRowData.of(Int.box(id), StringData.fromString(name))

  private def run(sink: SinkFunction[RowData], rows: RowData*): Unit = {
    // execute() on a bounded source blocks until the job ends, so the table can be read straight
    // after run returns.
    val env = StreamExecutionEnvironment.getExecutionEnvironment.setParallelism(1)
    // The field types must line up with row: an INT and then a VARCHAR(3), the same limit the
    // validation tests rely on.
    env.fromData(rows.asJava, InternalTypeInfo.ofFields(new IntType(), new VarCharType(3))).addSink(sink)
    env.execute()
  }

  /**
   * validation defaults to "none"; the second test passes "log" and "throw" to choose the sink's
   * data validation mode.
   */
  private def insertBuilder(table: String, validation: String = "none") =
    new CnchSinkFunctionBuilder.Insert(CnchSinkFunctionBuilder.dummyTableSchema,
      config.copy(tableName = table, sinkDataValidationMode = validation))
      .withSchema("id" -> DataTypes.INT(), "name" -> DataTypes.VARCHAR(3))
      .withFlushInterval(5.seconds)

  @Test
  def writesThroughBuildersAndUserStatement(): Unit = {
    createTable("stream")
    run(insertBuilder("stream").build(), row(1, "a"), row(2, "b"))
    run(CnchSink.sink(
      "INSERT INTO sinks.stream (id, name) VALUES (?, upper(?))",
      new JdbcStatementBuilder {
        override def accept(statement: _root_.java.sql.PreparedStatement, record: RowData): Unit = {
          statement.setInt(1, record.getInt(0))
          statement.setString(2, record.getString(1).toString)
        }
      },
      JdbcExecutionOptions(batchSize = Some(1)),
      JdbcConnectionOptions("localhost", 9000, "sinks")), row(3, "c"))
    // 3:C because the user statement wraps the second parameter in upper(); rows 1 and 2 come from
    // the builder sink as given.
    assertEquals(Seq("1:a", "2:b", "3:C"), rows("stream"))
  }

  @Test
  def validationLogsOrRejectsInvalidRows(): Unit = {
    createTable("validated")
    // "abcd" has four characters, one over VARCHAR(3); in log mode only that row is absent
    // afterwards, while "ab" is written.
    run(insertBuilder("validated", "log").build(), row(1, "abcd"), row(2, "ab"))
    assertEquals(Seq("2:ab"), rows("validated"))
    // In throw mode the same oversize row fails the job, and the table still holds only 2:ab.
    assertThrows(classOf[Exception], () => run(insertBuilder("validated", "throw").build(), row(3, "abcd")))
    assertEquals(Seq("2:ab"), rows("validated"))
  }
}
