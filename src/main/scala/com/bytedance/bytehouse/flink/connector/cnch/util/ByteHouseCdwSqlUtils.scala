/*
 * Builds the SELECT text for point lookups and batched lookups on the configured table. Key values
 * become ? placeholders, and a SETTINGS tail always carries max_threads = 1 plus any query
 * settings from the config.
 */
package com.bytedance.bytehouse.flink.connector.cnch.util

import com.bytedance.bytehouse.flink.connector.cnch.CnchConfig
import com.bytedance.bytehouse.table.SettingsArgs

object ByteHouseCdwSqlUtils {

  /**
   * A lookup reads few rows: one thread is enough.
   */
  def commonLookupSettings(): SettingsArgs = SettingsArgs(Seq("max_threads" -> "1"))

  /**
   * Example: fields a, b and keys k1, k2 give SELECT a, b FROM db.t WHERE k1 = ? AND k2 = ?
   * SETTINGS max_threads = 1.
   */
  def sqlLookup(fieldNames: Array[String], keyNames: Array[String], config: CnchConfig): String =
    s"SELECT ${fieldNames.mkString(", ")} FROM ${config.database}.${config.tableName} " +
      s"WHERE ${keyNames.map(key => s"$key = ?").mkString(" AND ")} ${settings(config)}"

  /**
   * Each key tuple gets its own group of placeholders. Keys k1, k2 with keyCount 2 give WHERE (k1,
   * k2) IN ((?, ?), (?, ?)), so values are bound key tuple by key tuple.
   */
  def sqlBatchLookup(fieldNames: Array[String], keyNames: Array[String], keyCount: Int, config: CnchConfig): String = {
    val key = keyNames.map(_ => "?").mkString("(", ", ", ")")
    s"SELECT ${fieldNames.mkString(", ")} FROM ${config.database}.${config.tableName} " +
      s"WHERE (${keyNames.mkString(", ")}) IN (${Seq.fill(keyCount)(key).mkString(", ")}) ${settings(config)}"
  }

  private def settings(config: CnchConfig): String =
    // The config's querySettings text is appended after a comma as it stands, so it has to be in
    // SETTINGS syntax.
    commonLookupSettings().clause + config.querySettings.fold("")(settings => s", $settings")

}
