/*
 * Builds SQL strings for attaching parts, moving partitions, inserting from files, and looking up
 * transactions and insert labels. Literal values such as paths, labels and names compared in WHERE
 * go through singleQuoted. Database and table identifiers and partition expressions are put in as
 * given.
 */
package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.commons.{FileFormat, StringOps}
import com.bytedance.bytehouse.table.SettingsArgs

object CnchSqlUtils {

  def sqlAttachParts(database: String, table: String, path: String, numRows: Long, numParts: Int): String = {
    // Only positive counts become settings. For example, numRows 100 with numParts 0 keeps just
    // expected_rows = "100". The final trim drops the trailing space if the settings clause comes
    // out empty.
    val expected = SettingsArgs(Seq("expected_rows" -> numRows, "expected_parts" -> numParts.toLong)
      .collect { case (key, count) if count > 0 => key -> count.toString })
    s"ALTER TABLE $database.$table ATTACH PARTS FROM ${path.singleQuoted} ${expected.clause}".trim
  }

  def sqlGetPartitionValues(dbName: String, tableName: String): String =
    s"SELECT DISTINCT partition FROM system.parts WHERE database = ${dbName.singleQuoted} AND table = ${tableName.singleQuoted} AND active"

  def insertInfile(dbName: String, tableName: String, parentDirectory: String, fileName: String,
                   fileFormat: FileFormat, settingsArgs: SettingsArgs): String = {
    // stripSuffix keeps a single slash between directory and file. For example, "/data/" and
    // "a.csv" give "/data/a.csv".
    val path = s"${parentDirectory.stripSuffix("/")}/$fileName"
    // Replacing double spaces closes the gap left when the settings clause is empty.
    s"INSERT INTO $dbName.$tableName FROM INFILE ${path.singleQuoted} ${settingsArgs.clause} FORMAT ${fileFormat.name}"
      .replace("  ", " ")
  }

  def sqlDetachPartition(database: String, table: String, partition: String): String =
    s"ALTER TABLE $database.$table DETACH PARTITION $partition"

  def sqlDropPartition(database: String, table: String, partition: String): String =
    s"ALTER TABLE $database.$table DROP PARTITION $partition"

  def sqlAttachDetachedPartition(fromDatabase: String, fromTable: String, toDatabase: String, toTable: String,
                                 partition: String): String =
    s"ALTER TABLE $toDatabase.$toTable ATTACH DETACHED PARTITION $partition FROM $fromDatabase.$fromTable"

  def sqlGetCurrentTransactionId(fieldName: String): String =
    s"SELECT txn_id AS $fieldName FROM system.current_transaction"

  def sqlGetTransactionStatus(txId: String): String =
    s"SELECT commit_ts FROM system.cnch_transactions WHERE txn_id = ${txId.singleQuoted}"

  def sqlInspectInsertLabel(label: String, database: String, tableName: String): String =
    s"SELECT status FROM system.insert_labels WHERE database = ${database.singleQuoted} AND table_name = ${tableName.singleQuoted} AND label = ${label.singleQuoted}"

  def sqlSystemStopMerges(fullyQualifiedTableName: String): String = s"SYSTEM STOP MERGES $fullyQualifiedTableName"

}
