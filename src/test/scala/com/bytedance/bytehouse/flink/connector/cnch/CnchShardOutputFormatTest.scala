/*
 * Checks that CnchShardOutputFormat.Insert writes its buffer as soon as two rows are held. It also
 * checks that a lone buffered row is written by the 300 ms interval, without any further write
 * call.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import scala.concurrent.duration._

import com.bytedance.bytehouse.flink.connector.cnch.SinkTestSupport._
import com.bytedance.bytehouse.commons.ChainingOps._
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.{GenericRowData, RowData, StringData}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CnchShardOutputFormatTest {

  private val schema = ResolvedSchema.physical(Array("id", "name"), Array(DataTypes.INT(), DataTypes.STRING()))

  /**
   * Each row reads back as "id:n<id>" through rows(). For example, row(2) reads back as "2:n2".
   */
  private def row(id: Int): RowData = GenericRowData.of(Int.box(id), StringData.fromString(s"n$id"))

  @Test
  def flushesAtBatchSizeAndInterval(): Unit = {
    createTable("flushed")
    val timed = new CnchShardOutputFormat.Insert[RowData](
      config.copy(tableName = "flushed", flushBatchSize = 2, flushInterval = 300.millis), schema, None).tap(_.open())
    timed.write(row(1))
    assertEquals(Seq(), rows("flushed"))
    timed.write(row(2))
    assertEquals(Seq("1:n1", "2:n2"), rows("flushed"))
    timed.write(row(3))
    // The sleep is three times the interval, which leaves room for the timed flush of row 3 to
    // finish.
    Thread.sleep(900)
    assertEquals(3, rows("flushed").size)
    timed.close()
  }

}
