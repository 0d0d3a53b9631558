/*
 * Drives the CnchJdbcConnection helpers against a live server through one shared connection
 * provider and checks their effects by reading the tables back. The first test takes a table
 * through creation, schema lookup, copying, truncation and partition listing. It then covers
 * detach, attach and drop of partitions, part and file loading, and stopping merges. The second
 * test follows interactive transactions and insert labels through commit and rollback. The helpers
 * take either the provider conn itself or conn(), the connection it yields, in a second argument
 * list.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import java.nio.file.Files

import com.bytedance.bytehouse.commons.FileFormat
import com.bytedance.bytehouse.flink.connector.cnch.{CnchConfig, CnchUtils}
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.CnchJdbcConnection._
import com.bytedance.bytehouse.table.SettingsArgs
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CnchJdbcConnectionTest {

  private val conn = CnchUtils.getJdbcConnection(
    CnchJdbc.Config.by(CnchConfig(database = "ops", tableName = "t", gatewayHost = Some("localhost"), gatewayPort = 9000)))

  private val schema = BasicTableSchema(Seq("id" -> "Int32", "month" -> "UInt32", "name" -> "Nullable(String)"))

  private def rows(table: String): Seq[String] = {
    val rs = conn().createStatement().executeQuery(s"SELECT id, name FROM ops.$table ORDER BY id")
    // The result set is walked once, and toList forces the whole read here; each row becomes
    // "id:name", in id order.
    Iterator.continually(rs).takeWhile(_.next()).map(r => s"${r.getInt(1)}:${r.getString(2)}").toList
  }

  @Test
  def tableAndPartitionOperations(): Unit = {
    dropTableIfExists("ops.events")(conn)
    dropTableIfExists("ops.copy")(conn)
    assertFalse(createTableIfNotExists("ops", "events", schema)(conn()))
    createTable("ops", "copy", schema)(conn)
    assertTrue(showCreateTable("ops", "events")(conn).contains("ENGINE = CnchMergeTree"))
    // The schema read back must equal the one used to create the table, in names and type strings
    // alike, including Nullable(String).
    assertEquals(schema, getTableSchema("ops.events", "name" -> "type")(conn))
    executeSql("INSERT INTO ops.events VALUES (1, 202401, 'a'), (2, 202402, 'b'), (3, 202402, 'c')")(conn)

    insertFromTable("ops.events", "ops.copy", Seq("id", "month", "name"))(conn()).close()
    assertEquals(Seq("1:a", "2:b", "3:c"), rows("copy"))
    truncateTable("ops", "copy")(conn)
    assertEquals(Seq(), rows("copy"))

    // Without PARTITION BY the table has a single partition, reported as tuple(); events is then
    // rebuilt with PARTITION BY month to give 202401 and 202402.
    assertEquals(Set("tuple()"), getTablePartitionValues("ops", "events")(conn))
    executeSql("DROP TABLE ops.events")(conn)
    executeSql("CREATE TABLE ops.events (id Int32, month UInt32, name Nullable(String)) ENGINE = CnchMergeTree PARTITION BY month ORDER BY id")(conn)
    executeSql("INSERT INTO ops.events VALUES (1, 202401, 'a'), (2, 202402, 'b'), (3, 202402, 'c')")(conn)
    assertEquals(Set("202401", "202402"), getTablePartitionValues("ops", "events")(conn))
    // Detaching 202402 leaves only row 1; attaching takes the value quoted, '202402', and brings
    // back rows 2 and 3.
    detachPartitionFromTable("ops", "events", "202402")(conn)
    assertEquals(Seq("1:a"), rows("events"))
    attachDetachedPartitionToTable("ops", "events", "ops", "events", "'202402'")(conn)
    assertEquals(Seq("1:a", "2:b", "3:c"), rows("events"))
    dropPartitionFromTable("ops", "events", "202401")(conn)
    assertEquals(Seq("2:b", "3:c"), rows("events"))

    val dir = Files.createTempDirectory("parts")
    Files.write(dir.resolve("part1.csv"), "4,202403,d\n5,202403,e\n".getBytes)
    // part1.csv holds two rows in one file, which matches numRows = 2 and numParts = 1; asking for
    // 3 rows on the same directory fails with SQLException.
    attachPartsToTable("ops", "events", dir.toString, numRows = 2, numParts = 1)(conn)
    assertThrows(classOf[java.sql.SQLException], () => attachPartsToTable("ops", "events", dir.toString, numRows = 3)(conn))
    Files.write(dir.resolve("rows.tsv"), "6\t202403\tf\n".getBytes)
    // rows.tsv is read from the same directory as TabSeparated and adds row 6, so rows 4 to 6
    // follow 2 and 3.
    insertInfile("ops", "events", dir.toString, "rows.tsv", FileFormat.TabSeparated, SettingsArgs(Seq("max_threads" -> "1")))(conn)
    assertEquals(Seq("2:b", "3:c", "4:d", "5:e", "6:f"), rows("events"))
    systemStopMerges("ops.events")(conn)
    val stopped = conn().createStatement().executeQuery("SELECT merges_stopped FROM system.tables WHERE name = 'events'")
    assertTrue(stopped.next() && stopped.getBoolean(1))
  }

  @Test
  def transactionsAndLabels(): Unit = {
    executeSql("CREATE TABLE IF NOT EXISTS ops.labelled (id Int32) ENGINE = CnchMergeTree ORDER BY id")(conn)
    // Outside a transaction, asking for the current transaction id throws.
    assertThrows(classOf[RuntimeException], () => getCurrentInteractiveTransactionId()(conn()))
    executeSql("BEGIN TRANSACTION")(conn)
    val txnId = getCurrentInteractiveTransactionId()(conn())
    executeSql("INSERT INTO ops.labelled VALUES (1) SETTINGS insert_label = 'l1'")(conn)
    // While the transaction is open it is InProgress and label l1 is not yet committed; after
    // COMMIT the test expects Committed and true.
    assertEquals(TransactionStatus.InProgress, getTransactionStatus(txnId)(conn()))
    assertFalse(isTransactionCommitted("ops", "labelled", "l1")(conn))
    executeSql("COMMIT")(conn)
    assertEquals(TransactionStatus.Committed, getTransactionStatus(txnId)(conn()))
    assertTrue(isTransactionCommitted("ops", "labelled", "l1")(conn))

    executeSql("BEGIN TRANSACTION")(conn)
    val abortedId = getCurrentInteractiveTransactionId()(conn())
    executeSql("ROLLBACK")(conn)
    // A rolled-back transaction reports Aborted.
    assertEquals(TransactionStatus.Aborted, getTransactionStatus(abortedId)(conn()))
    assertThrows(classOf[RuntimeException], () => showCreateTable("ops", "missing")(conn))
  }
}
