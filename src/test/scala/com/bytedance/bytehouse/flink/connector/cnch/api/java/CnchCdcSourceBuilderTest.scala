/*
 * Builds a CDC source over sinks.<table> through the gateway on localhost:9000, runs it as a
 * parallelism-1 job and reads what it emits as kind-prefixed strings such as "+I1:a". The default
 * start emits existing rows as a snapshot, then the table's changes. withBinlog(false) gives only
 * the snapshot, and startup mode "latest" skips existing rows. A blank table name is rejected when
 * the builder is created.
 */
package com.bytedance.bytehouse.flink.connector.cnch.api.java

import scala.collection.JavaConverters._

import com.bytedance.bytehouse.flink.connector.cnch.SinkTestSupport._
import org.apache.flink.api.common.eventtime.WatermarkStrategy
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.catalog.Column
import org.apache.flink.table.data.RowData
import org.apache.flink.util.CloseableIterator
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class CnchCdcSourceBuilderTest {

  private def source(table: String) = new CnchCdcSourceBuilder.CdcSource[RowData]("sinks", table)
    .withGatewayConnection("localhost", 9000)
    .withSchema(Seq[Column](Column.physical("id", DataTypes.INT()), Column.physical("name", DataTypes.STRING())).asJava)

  private def run(builder: CnchCdcSourceBuilderLike[RowData]): CloseableIterator[RowData] =
    StreamExecutionEnvironment.getExecutionEnvironment.setParallelism(1)
      .fromSource(builder.build(), WatermarkStrategy.noWatermarks[RowData](), "cdc").executeAndCollect()

  /**
   * shortString gives "+I", "-U", "+U" or "-D", so "-U1:a" is the old image in an update to id 1.
   */
  private def shown(row: RowData): String = s"${row.getRowKind.shortString}${row.getInt(0)}:${row.getString(1)}"

  /**
   * next() blocks until the job emits a row, so take waits for exactly n rows.
   */
  private def take(changes: CloseableIterator[RowData], n: Int): Seq[String] = Seq.fill(n)(shown(changes.next()))

  private def execute(sql: String): Unit = connection().createStatement().execute(sql)

  @Test
  def snapshotThenChangesByStartupMode(): Unit = {
    createTable("cdc", "UNIQUE KEY id")
    execute("INSERT INTO sinks.cdc VALUES (1, 'a'), (2, 'b')")
    val changes = run(source("cdc").withScanSplitSize(1))
    assertEquals(Seq("+I1:a", "+I2:b"), take(changes, 2))
    execute("INSERT INTO sinks.cdc VALUES (3, 'c')")
    // Inserting an existing id into the UNIQUE KEY table arrives as an update pair: -U with the
    // old row, then +U with the new one.
    execute("INSERT INTO sinks.cdc VALUES (1, 'z')")
    execute("DELETE FROM sinks.cdc WHERE id = 2")
    assertEquals(Seq("+I3:c", "-U1:a", "+U1:z", "-D2:b"), take(changes, 4))
    changes.close()

    // Without the binlog the source finishes after the snapshot, so collecting the whole iterator
    // ends.
    assertEquals(Seq("+I1:z", "+I3:c"), run(source("cdc").withBinlog(false)).asScala.map(shown).toList)
    val latest = run(source("cdc").withStartupMode("latest"))
    Thread.sleep(1000) // the job takes its position
    execute("INSERT INTO sinks.cdc VALUES (4, 'd')")
    assertEquals(Seq("+I4:d"), take(latest, 1))
    latest.close()
    assertThrows(classOf[IllegalArgumentException], () => new CnchCdcSourceBuilder.CdcSource[RowData]("sinks", " "))
  }
}
