/*
 * Checks that CnchMultiSinkFunction routes each record to the table named in its first element,
 * using a per-table config where one is given and the default config elsewhere. The default config
 * flushes only at 1000 rows or after an hour, while the keyed table flushes after every row, so
 * the two tables fill at different paces. The sink is driven both by a full Flink job and by
 * direct open, invoke, snapshotState and close calls.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import scala.collection.JavaConverters._
import scala.concurrent.duration._

import com.bytedance.bytehouse.flink.connector.clickhouse.AbstractClickHouseMultiSinkFunction.RecordSerializer
import com.bytedance.bytehouse.flink.connector.cnch.SinkTestSupport._
import com.bytedance.bytehouse.table.QualifiedTableName
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.configuration.Configuration
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment
import org.apache.flink.table.data.{GenericRowData, RowData, StringData}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CnchMultiSinkFunctionTest {

  private val plain = QualifiedTableName("sinks", "multi_plain")
  private val keyed = QualifiedTableName("sinks", "multi_keyed")

  /**
   * A def rather than a val, so each use builds a fresh, unopened sink. The later 500 ms sleep is
   * chosen to be longer than the 300 ms argument given here.
   */
  private def multiSink = new CnchMultiSinkFunction[(QualifiedTableName, Int, String)](
      config.copy(flushBatchSize = 1000, flushInterval = 1.hour),
      Map(keyed -> CnchConfig(database = "sinks", tableName = keyed.tableName, flushBatchSize = 1)),
      CnchTableCache(config),
      300.millis,
      new RecordSerializer[(QualifiedTableName, Int, String)] {
        override def serialize(record: (QualifiedTableName, Int, String)): (QualifiedTableName, RowData) =
          record._1 -> GenericRowData.of(Int.box(record._2), StringData.fromString(record._3))
      })

  @Test
  def routesRecordsToTheirTables(): Unit = {
    createTable(plain.tableName)
    createTable(keyed.tableName, "UNIQUE KEY id")
    val env = StreamExecutionEnvironment.getExecutionEnvironment.setParallelism(1)
    env.fromData(Seq((plain, 7, "x"), (keyed, 7, "x"), (keyed, 7, "y")).asJava,
      TypeInformation.of(classOf[(QualifiedTableName, Int, String)])).addSink(multiSink)
    env.execute()
    // In the job run the keyed table's UNIQUE KEY keeps only the last write for id 7, so the table
    // reads "7:y".
    assertEquals(Seq("7:x"), rows(plain.tableName))
    assertEquals(Seq("7:y"), rows(keyed.tableName))

    createTable(plain.tableName)
    createTable(keyed.tableName, "UNIQUE KEY id")
    val sink = multiSink
    sink.open(new Configuration())
    sink.invoke((plain, 1, "a"), null)
    sink.invoke((keyed, 1, "a"), null)
    sink.invoke((keyed, 1, "b"), null)
    // The plain row stays buffered below the 1000-row batch size. The keyed table, flushing per
    // row, already holds 1:b because its unique key replaced 1:a.
    assertEquals(Seq(), rows(plain.tableName))
    assertEquals(Seq("1:b"), rows(keyed.tableName))

    // After waiting past the 300 ms setting, an invoke aimed at the keyed table also brings the
    // plain table's buffered row into it.
    Thread.sleep(500)
    sink.invoke((keyed, 2, "c"), null)
    assertEquals(Seq("1:a"), rows(plain.tableName))
    sink.invoke((plain, 2, "d"), null)
    // snapshotState writes whatever is still buffered, so 2:d lands without the batch size being
    // reached.
    sink.snapshotState(null)
    assertEquals(Seq("1:a", "2:d"), rows(plain.tableName))
    sink.close()
  }
}
