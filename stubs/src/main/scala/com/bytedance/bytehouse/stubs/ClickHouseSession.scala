// Part of the stand-in CNCH server: one client session. It runs the ClickHouse statements the
// connector sends on H2, rewriting only what H2 cannot run as sent: column types and the engine
// tail of CREATE TABLE (the original DDL is kept for SHOW CREATE TABLE and DESCRIBE), trailing
// SETTINGS, and the CNCH statements (parts, INFILE, partitions, transactions, insert labels, binlog
// reads, STOP MERGES), which it carries out on the H2 data. Each table keeps a binlog (BinlogTrigger).
package com.bytedance.bytehouse.stubs

import java.io.File
import java.nio.file.{Files, Paths}
import java.sql.{Connection, PreparedStatement, ResultSet, SQLException}
import java.time.LocalDate
import java.util.UUID

import scala.collection.JavaConverters._

final class ClickHouseSession(h2: Connection, system: Connection) {

  import ClickHouseSession._

  var lastUpdateCount: Int = 0

  private var transaction: Option[String] = None

  def emptyResult(): ResultSet = h2.createStatement().executeQuery("SELECT 0 AS empty FROM (VALUES (0)) WHERE FALSE")

  def preparable(sql: String): String =
    BinlogRead.replaceAllIn(upserting(withoutSettings(sql)._1), read => {
      val (db, table) = qualified(read.group(1), read.group(2))
      quoted(db, table + Binlog)
    })

  // An insert into a table with a UNIQUE KEY replaces the rows with the same key.
  private def upserting(sql: String): String = sql match {
    case InsertValues(a, b, columns, values) =>
      val (db, table) = qualified(a, b)
      tableInfo(db, table).flatMap(info => Option(info._2)).fold(sql) { uniqueKey =>
        s"MERGE INTO ${quoted(db, table)} ${Option(columns).getOrElse(s"(${columnNames(db, table)})")} KEY (${uniqueKey.stripPrefix("(").stripSuffix(")")}) VALUES$values"
      }
    case _ => sql
  }

  /**
   * Trailing SETTINGS are cut off before H2 sees the statement, and only insert_label,
   * expected_parts and expected_rows are read below; settings such as max_threads, which
   * ClickHouse applies, have no effect here.
   */
  def execute(sql: String): Option[ResultSet] = withoutSettings(sql.trim.stripSuffix(";").trim) match {
    case (CreateTable(ifNotExists, a, b, columnList, tail), _) =>
      val (db, table) = qualified(a, b)
      if (ifNotExists == null || tableInfo(db, table).isEmpty) createTable(db, table, columnList, tail, sql.trim)
      None
    case (Describe(a, b), _) =>
      val (db, table) = existing(a, b)
      // DESCRIBE gives only the name and type columns here, while ClickHouse's DESCRIBE also
      // returns default, comment, codec and TTL columns.
      Some(query(system, """SELECT name, type FROM system.columns WHERE database = ? AND "table" = ? ORDER BY ordinal""", db, table))
    case (ShowCreate(a, b), _) =>
      val (db, table) = qualified(a, b)
      // An unknown table gives an empty result here rather than the error ClickHouse raises. A
      // known table gives its DDL exactly as sent, not ClickHouse's own formatting of the
      // statement.
      Some(query(system, "SELECT create_table_query AS statement FROM system.tables WHERE database = ? AND name = ?", db, table))
    case (DropTable(ifExists, a, b), _) =>
      val (db, table) = qualified(a, b)
      if (ifExists == null) existing(a, b)
      update(h2, s"DROP TABLE IF EXISTS ${quoted(db, table)}, ${quoted(db, table + Detached)}, ${quoted(db, table + Binlog)}")
      update(system, "DELETE FROM system.tables WHERE database = ? AND name = ?", db, table)
      update(system, """DELETE FROM system.columns WHERE database = ? AND "table" = ?""", db, table)
      None
    case (AttachParts(a, b, path), settings) =>
      val (db, table) = existing(a, b)
      val parts = Option(new File(path).listFiles()).toSeq.flatten.filter(_.getName.endsWith(".csv")).sortBy(_.getName)
      val rows = parts.flatMap(part => readRows(part.getPath, "CSV"))
      settings.get("expected_parts").filter(_.toInt != parts.size).foreach(n => throw new SQLException(s"Expected $n parts, found ${parts.size}"))
      settings.get("expected_rows").filter(_.toInt != rows.size).foreach(n => throw new SQLException(s"Expected $n rows, found ${rows.size}"))
      insertRows(db, table, rows)
      None
    case (InsertInfile(a, b, path, format), _) =>
      val (db, table) = existing(a, b)
      insertRows(db, table, readRows(path, format))
      None
    case (PartitionValues(db, table), _) =>
      Some(query(h2, s"SELECT DISTINCT CAST((${partitionKey(db, table)}) AS VARCHAR) AS partition FROM ${quoted(db, table)} ORDER BY partition"))
    case (PartitionOperation(a, b, operation, partition), _) =>
      val (db, table) = existing(a, b)
      if (operation.equalsIgnoreCase("DETACH")) movePartition(db, table, db, table + Detached, partition)
      else update(h2, s"DELETE FROM ${quoted(db, table)} WHERE ${inPartition(db, table)}", unquoted(partition))
      None
    case (AttachDetached(a, b, partition, c, d), _) =>
      val (toDb, toTable) = existing(a, b)
      val (fromDb, fromTable) = existing(c, d)
      movePartition(fromDb, fromTable + Detached, toDb, toTable, partition, keyTable = fromTable)
      None
    case (Begin(), _) =>
      val txnId = UUID.randomUUID().toString
      update(system, "INSERT INTO system.cnch_transactions (txn_id, commit_ts) VALUES (?, '0')", txnId)
      h2.setAutoCommit(false)
      transaction = Some(txnId)
      None
    case (End(ending), _) =>
      transaction.foreach { txnId =>
        if (ending.equalsIgnoreCase("COMMIT")) {
          h2.commit()
          update(system, "DELETE FROM system.cnch_transactions WHERE txn_id = ?", txnId)
        } else {
          h2.rollback()
          update(system, "UPDATE system.cnch_transactions SET commit_ts = ? WHERE txn_id = ?", System.currentTimeMillis().toString, txnId)
        }
        update(system, "UPDATE system.insert_labels SET status = ? WHERE txn_id = ?", if (ending.equalsIgnoreCase("COMMIT")) "Committed" else "Aborted", txnId)
        h2.setAutoCommit(true)
      }
      transaction = None
      None
    case (CurrentTransaction(field), _) =>
      Some(query(system, s"SELECT txn_id AS $field FROM system.cnch_transactions WHERE txn_id = ?", transaction.getOrElse("")))
    case (StopMerges(a, b), _) =>
      val (db, table) = existing(a, b)
      update(system, "UPDATE system.tables SET merges_stopped = TRUE WHERE database = ? AND name = ?", db, table)
      None
    case (plain, settings) =>
      val statement = h2.createStatement()
      val result = if (statement.execute(upserting(plain))) Some(statement.getResultSet) else None
      lastUpdateCount = statement.getUpdateCount
      (settings.get("insert_label"), plain) match {
        case (Some(label), InsertInto(a, b)) =>
          val (db, table) = qualified(a, b)
          update(system, "INSERT INTO system.insert_labels (database, table_name, label, status, txn_id) VALUES (?, ?, ?, ?, ?)",
            db, table, label, transaction.fold("Committed")(_ => "Running"), transaction.orNull)
        case _ =>
      }
      result
  }

  private def qualified(a: String, b: String): (String, String) = if (b == null) (h2.getSchema, a) else (a, b)

  private def existing(a: String, b: String): (String, String) = {
    val (db, table) = qualified(a, b)
    if (tableInfo(db, table).isEmpty) throw new SQLException(s"Table $db.$table doesn't exist")
    (db, table)
  }

  private def tableInfo(db: String, table: String): Option[(String, String)] = {
    val rs = query(system, "SELECT partition_key, unique_key FROM system.tables WHERE database = ? AND name = ?", db, table)
    if (rs.next()) Some(rs.getString(1) -> rs.getString(2)) else None
  }

  private def partitionKey(db: String, table: String): String =
    tableInfo(db, table).flatMap(info => Option(info._1)).getOrElse("tuple()")

  private def inPartition(db: String, table: String): String = s"CAST((${partitionKey(db, table)}) AS VARCHAR) = ?"

  private def columnNames(db: String, table: String): String = {
    val rs = query(system, """SELECT name FROM system.columns WHERE database = ? AND "table" = ? ORDER BY ordinal""", db, table)
    Iterator.continually(rs).takeWhile(_.next()).map(_.getString(1)).mkString(",")
  }

  private def createTable(db: String, table: String, columnList: String, tail: String, ddl: String): Unit = {
    val columns = splitTopLevel(columnList).map { definition =>
      val ColumnDefinition(name, dataType) = definition.trim
      name -> dataType.trim
    }
    val h2Columns = columns.map { case (name, dataType) => s""""$name" ${h2Type(dataType)}""" }.mkString(", ")
    update(h2, s"""CREATE SCHEMA IF NOT EXISTS "$db"""")
    update(h2, s"CREATE TABLE ${quoted(db, table)} ($h2Columns)")
    update(h2, s"""CREATE TABLE ${quoted(db, table + Binlog)} ($h2Columns, "_kind" TINYINT, "_bsn" BIGINT GENERATED ALWAYS AS IDENTITY)""")
    update(h2, s"CREATE TRIGGER ${quoted(db, table + Binlog)} AFTER INSERT, UPDATE, DELETE ON ${quoted(db, table)} " +
      s"FOR EACH ROW CALL '${classOf[BinlogTrigger].getName}'")
    update(system, "INSERT INTO system.tables (database, name, create_table_query, partition_key, unique_key) VALUES (?, ?, ?, ?, ?)",
      db, table, ddl, clause(tail, "PARTITION BY").orNull, clause(tail, "UNIQUE KEY").orNull)
    columns.zipWithIndex.foreach { case ((name, dataType), ordinal) =>
      update(system, """INSERT INTO system.columns (database, "table", name, type, ordinal) VALUES (?, ?, ?, ?, ?)""",
        db, table, name, dataType, Int.box(ordinal))
    }
  }

  // Rows of a CSV or TabSeparated file; quoted fields may not hold the separator.
  private def readRows(path: String, format: String): Seq[Array[String]] = {
    val separator = if (format.equalsIgnoreCase("TabSeparated") || format.equalsIgnoreCase("TSV")) "	" else ","
    Files.readAllLines(Paths.get(path)).asScala.filter(_.nonEmpty)
      .map(_.split(separator, -1).map(_.stripPrefix("\"").stripSuffix("\"")))
  }

  private def insertRows(db: String, table: String, rows: Seq[Array[String]]): Unit =
    lastUpdateCount = rows.map(row => update(h2, s"INSERT INTO ${quoted(db, table)} VALUES (${row.map(_ => "?").mkString(", ")})", row: _*)).sum

  // Detached rows are kept in a table of the same columns beside the table.
  private def movePartition(fromDb: String, fromTable: String, toDb: String, toTable: String, partition: String,
                            keyTable: String = null): Unit = {
    val where = inPartition(fromDb, Option(keyTable).getOrElse(fromTable))
    update(h2, s"CREATE TABLE IF NOT EXISTS ${quoted(toDb, toTable)} AS SELECT * FROM ${quoted(fromDb, fromTable)} WHERE FALSE")
    update(h2, s"INSERT INTO ${quoted(toDb, toTable)} SELECT * FROM ${quoted(fromDb, fromTable)} WHERE $where", unquoted(partition))
    update(h2, s"DELETE FROM ${quoted(fromDb, fromTable)} WHERE $where", unquoted(partition))
  }

  private def query(connection: Connection, sql: String, params: AnyRef*): ResultSet = prepared(connection, sql, params).executeQuery()

  private def update(connection: Connection, sql: String, params: AnyRef*): Int = prepared(connection, sql, params).executeUpdate()

  private def prepared(connection: Connection, sql: String, params: Seq[AnyRef]): PreparedStatement = {
    val statement = connection.prepareStatement(sql)
    params.zipWithIndex.foreach { case (param, index) => statement.setObject(index + 1, param) }
    statement
  }

}

object ClickHouseSession {

  private val Detached = "__detached"
  private val Binlog = "__binlog"
  private val Name = """`?(\w+)`?(?:\s*\.\s*`?(\w+)`?)?"""

  private val CreateTable = s"""(?is)CREATE\\s+TABLE\\s+(IF\\s+NOT\\s+EXISTS\\s+)?$Name\\s*\\((.*)\\)\\s*ENGINE\\s*=(.*)""".r
  private val Describe = s"""(?is)DESC(?:RIBE)?(?:\\s+TABLE)?\\s+$Name""".r
  private val ShowCreate = s"""(?is)SHOW\\s+CREATE\\s+TABLE\\s+$Name""".r
  private val DropTable = s"""(?is)DROP\\s+TABLE\\s+(IF\\s+EXISTS\\s+)?$Name""".r
  private val AttachParts = s"""(?is)ALTER\\s+TABLE\\s+$Name\\s+ATTACH\\s+PARTS\\s+FROM\\s+'([^']*)'""".r
  private val InsertInfile = s"""(?is)INSERT\\s+INTO\\s+$Name\\s+FROM\\s+INFILE\\s+'([^']*)'(?:\\s+SETTINGS\\s+.*?)?\\s+FORMAT\\s+(\\w+)""".r
  private val PartitionValues = """(?is)SELECT\s+DISTINCT\s+partition\s+FROM\s+system\.parts\s+WHERE\s+database\s*=\s*'([^']*)'\s+AND\s+table\s*=\s*'([^']*)'.*""".r
  private val PartitionOperation = s"""(?is)ALTER\\s+TABLE\\s+$Name\\s+(DETACH|DROP)\\s+PARTITION\\s+(.+)""".r
  private val AttachDetached = s"""(?is)ALTER\\s+TABLE\\s+$Name\\s+ATTACH\\s+DETACHED\\s+PARTITION\\s+(.+?)\\s+FROM\\s+$Name""".r
  private val Begin = """(?i)BEGIN(?:\s+TRANSACTION)?""".r
  private val End = """(?i)(COMMIT|ROLLBACK)""".r
  private val CurrentTransaction = """(?is)SELECT\s+txn_id\s+AS\s+(\w+)\s+FROM\s+system\.current_transaction""".r
  private val BinlogRead = s"""(?i)\\bbinlog\\(\\s*$Name\\s*\\)""".r
  private val StopMerges = s"""(?is)SYSTEM\\s+STOP\\s+MERGES\\s+$Name""".r
  private val InsertValues = s"""(?is)INSERT\\s+INTO\\s+$Name\\s*(\\([^)]*\\))?\\s*VALUES(.*)""".r
  private val InsertInto = s"""(?is)INSERT\\s+INTO\\s+$Name.*""".r
  private val TrailingSettings = """(?is)(.*?)\s+SETTINGS\s+((?:\w+\s*=\s*(?:'[^']*'|[\w.-]+)\s*,?\s*)+)""".r
  private val Setting = """(\w+)\s*=\s*('[^']*'|[\w.-]+)""".r
  private val ColumnDefinition = """(?s)`?(\w+)`?\s+(.+?)(?:\s+(?:DEFAULT|MATERIALIZED|ALIAS|COMMENT|CODEC)\b.*)?""".r
  private val Wrapped = """(?s)(\w+)\((.*)\)""".r

  def createSystemTables(connection: Connection): Unit = Seq(
    "CREATE SCHEMA IF NOT EXISTS system",
    "CREATE TABLE system.tables (database VARCHAR, name VARCHAR, create_table_query VARCHAR, partition_key VARCHAR, unique_key VARCHAR, merges_stopped BOOLEAN DEFAULT FALSE)",
    """CREATE TABLE system.columns (database VARCHAR, "table" VARCHAR, name VARCHAR, type VARCHAR, ordinal INT)""",
    "CREATE TABLE system.cnch_transactions (txn_id VARCHAR PRIMARY KEY, commit_ts VARCHAR)",
    "CREATE TABLE system.insert_labels (database VARCHAR, table_name VARCHAR, label VARCHAR, status VARCHAR, txn_id VARCHAR)",
    "CREATE ALIAS toYYYYMM FOR 'com.bytedance.bytehouse.stubs.ClickHouseSession.toYYYYMM'",
    "CREATE ALIAS toYYYYMMDD FOR 'com.bytedance.bytehouse.stubs.ClickHouseSession.toYYYYMMDD'",
    "CREATE ALIAS tuple FOR 'com.bytedance.bytehouse.stubs.ClickHouseSession.tuple'"
  ).foreach(connection.createStatement().execute)

  def toYYYYMM(date: LocalDate): Int = date.getYear * 100 + date.getMonthValue

  def toYYYYMMDD(date: LocalDate): Int = toYYYYMM(date) * 100 + date.getDayOfMonth

  /**
   * This returns the text tuple() rather than an empty tuple as ClickHouse does, so an
   * unpartitioned table lists one partition under that name.
   */
  def tuple(): String = "tuple()"

  private def withoutSettings(sql: String): (String, Map[String, String]) = sql match {
    case TrailingSettings(statement, settings) =>
      statement -> Setting.findAllMatchIn(settings).map(m => m.group(1) -> unquoted(m.group(2))).toMap
    case _ => sql -> Map.empty
  }

  private def unquoted(value: String): String = value.trim.stripPrefix("'").stripSuffix("'")

  private def quoted(db: String, table: String): String = s""""$db"."$table""""

  private def clause(tail: String, keyword: String): Option[String] =
    s"""(?is)\\b$keyword\\s+(.+?)\\s*(?=\\b(?:PARTITION\\s+BY|ORDER\\s+BY|PRIMARY\\s+KEY|UNIQUE\\s+KEY|SAMPLE\\s+BY|SETTINGS|TTL|CLUSTER\\s+BY)\\b|$$)""".r
      .findFirstMatchIn(tail).map(_.group(1))

  private def splitTopLevel(text: String): Seq[String] = {
    var depth = 0
    val cuts = text.indices.filter { i =>
      text(i) match {
        case '(' => depth += 1; false
        case ')' => depth -= 1; false
        case ',' => depth == 0
        case _ => false
      }
    }
    (-1 +: cuts :+ text.length).sliding(2).map { case Seq(from, until) => text.substring(from + 1, until) }.toList
  }

  private def h2Type(clickHouseType: String): String = clickHouseType.trim match {
    // Nullable is dropped, and every column here accepts NULL, unlike ClickHouse, where a column
    // that is not Nullable cannot hold NULL.
    case Wrapped("Nullable" | "LowCardinality", inner) => h2Type(inner)
    case Wrapped("Array", inner) => s"${h2Type(inner)} ARRAY"
    case Wrapped("Decimal", args) => s"DECIMAL($args)"
    // Only the precision is kept; a time zone argument to DateTime64 or DateTime, which ClickHouse
    // applies, is ignored.
    case Wrapped("DateTime64", args) => s"TIMESTAMP(${args.split(",").head.trim})"
    case Wrapped("DateTime", _) | "DateTime" => "TIMESTAMP"
    // FixedString(N) becomes a VARCHAR with no length, so values are neither padded with zero
    // bytes to N nor rejected past N, as they are in ClickHouse.
    case Wrapped("FixedString", _) | "String" | "UUID" => "VARCHAR"
    case "Int8" | "Int16" | "Int32" | "UInt8" | "UInt16" => "INT"
    // UInt64 maps to a signed BIGINT, so values above 2^63 - 1, which ClickHouse's UInt64 can
    // hold, do not fit.
    case "Int64" | "UInt32" | "UInt64" => "BIGINT"
    case "Float32" => "REAL"
    case "Float64" => "DOUBLE PRECISION"
    case "Bool" | "Boolean" => "BOOLEAN"
    case "Date" | "Date32" => "DATE"
    case other => other
  }
}
