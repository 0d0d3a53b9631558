/*
 * Runs database operations for a CnchMergeTree engine over JDBC: a connection pool class built
 * from a CnchJdbc.Config, and an object of curried helpers. Each helper builds one SQL string with
 * CnchSqlUtils or ClickHouseSqlUtils, runs it on a new Statement, and turns the outcome into a
 * Boolean, Set, String, status or schema. Most helpers take a LazyConnection and call it with
 * conn() each time they run. The transaction lookups and a few table helpers take a plain
 * java.sql.Connection instead. Queries that return rows read them inside Using.resource, so the
 * ResultSet is closed once parsing ends.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils.TableEngineTypes.CnchMergeTree
import com.bytedance.bytehouse.clickhouse.{ClickHouseSqlConstants, ClickHouseSqlUtils => CSU}
import com.bytedance.bytehouse.cnch.CnchSqlUtils
import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.commons.{FileFormat, Using}
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.jdbc.ResultSetUtils.ResultSetOps
import com.bytedance.bytehouse.jdbc.ResultSetUtils.ValueStringParsers.{KeyValueColumns, Row}
import com.bytedance.bytehouse.jdbc.{ByteHouseDriver, JdbcConnectionMode, JdbcConnectionOctopus, LazyConnection}
import com.bytedance.bytehouse.table.{SettingsArgs, TableSchema}
import org.apache.logging.log4j.Level

import java.sql.{Connection, ResultSet}

/**
 * Shard addresses come from a supplier function, which the JdbcConnectionOctopus base receives.
 * The connection mode and the JDBC log level are both read from the same config.
 */
final class CnchJdbcConnectionOctopus(override protected val getShardUrls: () => Seq[SchemedNetAddress],
                                      val cnchJdbcConfig: CnchJdbc.Config)
    extends JdbcConnectionOctopus[ByteHouseDriver](getShardUrls, cnchJdbcConfig)
    with CnchJdbcCommons with GatewayConnectable {
  override protected val connectionMode: JdbcConnectionMode = cnchJdbcConfig.connectionMode
  /**
   * A lazy val is evaluated on first access, so the level comes from the config even if something
   * reads it while the superclass is still being constructed.
   */
  override implicit protected lazy val logLevel: Level = cnchJdbcConfig.jdbcLogLevel
}

object CnchJdbcConnection {

  /**
   * Engine type put in implicit scope for any ClickHouseSqlUtils builder below that takes one
   * implicitly.
   */
  implicit private val tableEngineType: CnchMergeTree.type = CnchMergeTree
  private val StatementCol = "statement"
  private val fieldNameCurrentTxnId = "txn_id"

  sealed abstract class TransactionStatus(val name: String)
  object TransactionStatus {
    case object Committed extends TransactionStatus("COMMITTED")
    case object InProgress extends TransactionStatus("IN_PROGRESS")
    case object Aborted extends TransactionStatus("ABORTED")
  }

  /**
   * Returns JDBC's execute flag, which is true when the first result is a ResultSet and false for
   * an update count or no result.
   */
  def executeSql(sql: String)(conn: LazyConnection): Boolean = {
    conn().createStatement().execute(sql)
  }

  /**
   * When they are not given, the row and part counts default to 0 and are passed unchanged to the
   * ATTACH PARTS builder.
   */
  def attachPartsToTable(dbName: String, tableName: String, path: String, numRows: Long = 0,
                         numParts: Int = 0)(conn: LazyConnection): Unit = {
    conn().createStatement().executeUpdate(CnchSqlUtils.sqlAttachParts(
      database = dbName,
      table = tableName,
      path = path,
      numRows = numRows,
      numParts = numParts
    ))
  }

  /**
   * Reads the "partition" column of every row and flattens the parsed rows. Repeated values
   * collapse in the Set, and an empty result gives an empty Set.
   */
  def getTablePartitionValues(dbName: String, tableName: String)(conn: LazyConnection): Set[String] = {
    conn().createStatement().executeQuery(CnchSqlUtils.sqlGetPartitionValues(dbName, tableName))
      .pipe { rs => Using.resource(rs) { _.parsedBy(Row(Array("partition"))).flatten.toSet } }
  }

  def insertInfile(dbName: String, tableName: String, parentDirectory: String, fileName: String,
                   fileFormat: FileFormat, settingsArgs: SettingsArgs)
                  (conn: LazyConnection): Unit = {
    conn().createStatement().executeUpdate(CnchSqlUtils.insertInfile(
      dbName,
      tableName,
      parentDirectory,
      fileName,
      fileFormat,
      settingsArgs
    ))
  }

  def detachPartitionFromTable(dbName: String, tableName: String, partition: String)
                              (conn: LazyConnection): Unit = {
    conn().createStatement().executeUpdate(CnchSqlUtils.sqlDetachPartition(
      database = dbName,
      table = tableName,
      partition = partition
    ))
  }

  def dropPartitionFromTable(dbName: String, tableName: String, partition: String)
                            (conn: LazyConnection): Unit = {
    conn().createStatement().executeUpdate(CnchSqlUtils.sqlDropPartition(
      database = dbName,
      table = tableName,
      partition = partition
    ))
  }

  def attachDetachedPartitionToTable(fromDbName: String, fromTableName: String, alterDbName: String,
                                     alterTableName: String, partition: String)
                                    (conn: LazyConnection): Unit = {
    conn().createStatement().executeUpdate(CnchSqlUtils.sqlAttachDetachedPartition(
      fromDatabase = fromDbName,
      fromTable = fromTableName,
      toDatabase = alterDbName,
      toTable = alterTableName,
      partition = partition
    ))
  }

  /**
   * Only the first row's txn_id is read. If there is no row, a RuntimeException is thrown.
   */
  def getCurrentInteractiveTransactionId()(conn: Connection): String = {
    conn.createStatement().executeQuery(CnchSqlUtils.sqlGetCurrentTransactionId(fieldNameCurrentTxnId))
      .pipe { rs => Using.resource(rs) { rs =>
        if (rs.next()) rs.getString(fieldNameCurrentTxnId)
        else throw new RuntimeException("Interactive transaction not started yet")
      } }
  }

  /**
   * Status is decided from the first row only. A commit_ts of "0" means InProgress, any other
   * value (null included) means Aborted, and no row at all means Committed. For example, a row
   * with commit_ts "1234" yields Aborted.
   */
  def getTransactionStatus(txId: String)(conn: Connection): TransactionStatus = {
    conn.createStatement().executeQuery(CnchSqlUtils.sqlGetTransactionStatus(txId))
      .pipe { rs => Using.resource(rs) { rs =>
        if (rs.next()) {
          rs.getString("commit_ts") match {
            case "0" => TransactionStatus.InProgress
            case _ => TransactionStatus.Aborted
          }
        } else {
          TransactionStatus.Committed
        }
      } }
  }

  /**
   * True only when the first row's status equals the committed label status. A missing row or any
   * other status gives false.
   */
  def isTransactionCommitted(database: String, tableName: String, label: String)
                            (conn: LazyConnection): Boolean = {
    conn().createStatement().executeQuery(CnchSqlUtils.sqlInspectInsertLabel(label, database, tableName))
      .pipe { rs => Using.resource(rs) { rs =>
        if (rs.next()) {
          rs.getString("status") == ClickHouseSqlConstants.labelStatusCommitted
        } else {
          false
        }
      } }
  }

  /**
   * DESCRIBE output is parsed into the two columns named by the tableSchemaFields pair, and the
   * parsed result is wrapped as a BasicTableSchema.
   */
  def getTableSchema(tableName: String,
                     tableSchemaFields: (String, String))
                    (conn: LazyConnection): TableSchema.BasicTableSchema = {
    conn().createStatement().executeQuery(CSU.sqlDescribeTable(tableName))
      .pipe { rs => Using.resource(rs) { _.parsedBy(KeyValueColumns(tableSchemaFields)) } }
      .pipe(TableSchema.BasicTableSchema(_))
  }

  def createTableIfNotExists(dbName: String, tableName: String, schema: TableSchema.BasicTableSchema)
                            (conn: Connection): Boolean = {
    conn.createStatement().execute(CSU.sqlCreateTableIfNotExists(dbName, tableName, schema))
  }

  def createTable(dbName: String, table: String, schema: TableSchema.BasicTableSchema)
                 (conn: LazyConnection): Boolean = {
    conn().createStatement().execute(CSU.sqlCreateTable(dbName, table, schema))
  }

  def truncateTable(dbName: String, tableName: String)(conn: LazyConnection): Boolean = {
    conn().createStatement().execute(CSU.sqlTruncateTable(dbName, tableName))
  }

  def dropTableIfExists(tableName: String)(conn: LazyConnection): Boolean = {
    conn().createStatement().execute(CSU.sqlDropTableIfExists(tableName))
  }

  /**
   * The INSERT ... SELECT runs through executeQuery, and the ResultSet is returned without being
   * closed, so the caller must close it.
   */
  def insertFromTable(fromTableName: String, intoTableName: String, colNames: Seq[String])
                     (conn: Connection): ResultSet = {
    conn.createStatement().executeQuery(CSU.sqlInsertFromTable(fromTableName, intoTableName, colNames: _*))
  }

  def dropTable(tableName: String)(conn: LazyConnection): Boolean = {
    conn().createStatement().execute(CSU.sqlDropTable(tableName))
  }

  /**
   * Returns the "statement" column of the first row. An empty result throws a RuntimeException.
   */
  def showCreateTable(dbName: String, tableName: String)(conn: LazyConnection): String = {
    conn().createStatement().executeQuery(CSU.sqlShowCreateTable(dbName, tableName))
      .pipe { rs => Using.resource(rs) { rs =>
        if (rs.next()) rs.getString(StatementCol)
        else throw new RuntimeException("ShowCreateTable Stmt Failed")
      } }
  }

  /**
   * The table name is passed through exactly as given, so it must already be fully qualified.
   */
  def systemStopMerges(fullyQualifiedTableName: String)(conn: LazyConnection): Boolean = {
    conn().createStatement().execute(CnchSqlUtils.sqlSystemStopMerges(fullyQualifiedTableName))
  }
}
