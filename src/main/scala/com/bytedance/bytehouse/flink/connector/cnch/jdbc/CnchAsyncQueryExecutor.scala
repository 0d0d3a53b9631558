/*
 * Runs SELECT queries against CNCH tables asynchronously through a pool of JDBC handlers, and
 * returns either column-name maps or Flink RowData. The many overloads all funnel into asyncSelect
 * or asyncSelectRowData, which check that the database and table names are non-blank, build the
 * SQL with sqlSelect and pass it to the inherited asyncExecuteQuery. For RowData results, a
 * ResultSetRowDataConstructor is built from the table's DESCRIBE output, converted to a Flink
 * ResolvedSchema, and cached per database, table and column list until close clears the cache. The
 * retry delay and attempt count travel as implicit parameters through every overload.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import java.sql.SQLException
import java.util

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils._
import com.bytedance.bytehouse.cnch.CnchResultSetUtils
import com.bytedance.bytehouse.commons.ChainingOps
import com.bytedance.bytehouse.commons.Preconditions._
import com.bytedance.bytehouse.commons.RetryUtils.{DelayLike, FiniteAttempt}
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.AsyncQueryExecutorLike
import com.bytedance.bytehouse.flink.connector.cnch.CnchUtils
import com.bytedance.bytehouse.flink.connector.jdbc.JdbcRowDataQueryExecutionHandler
import com.bytedance.bytehouse.flink.table.catalog.ClickHouseToFlinkTableDataTypeAdapter
import com.bytedance.bytehouse.flink.table.util.ResultSetRowDataConstructor
import com.bytedance.bytehouse.table.TableSchema.{BasicTableSchema, _}
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.RowData

import scala.collection.mutable
import scala.concurrent.Future

final class CnchAsyncQueryExecutor(asyncScaleFactor: Int, jdbcConfig: CnchJdbc.Config) extends AsyncQueryExecutorLike {

  /**
   * Builds the config from gateway connection parameters via CnchUtils.getJdbcConfig; the last two
   * arguments are always passed as empty strings here.
   */
  def this(
            asyncScaleFactor: Int, gatewayRegion: String, gatewayHost: String, gatewayPort: Int,
            gatewayApiToken: String, gatewayWarehouse: String) =
    this(asyncScaleFactor, CnchUtils.getJdbcConfig(gatewayRegion, gatewayHost, gatewayPort, gatewayApiToken,
      gatewayWarehouse, "", ""))

  /**
   * The superclass calls this to fill its handler pool. Seq.fill evaluates the constructor once
   * per slot, so an asyncScaleFactor of 4 gives four distinct handlers that share one jdbcConfig,
   * and a factor of 0 gives an empty Seq.
   */
  override protected def newQueryExecutionHandlers(): Seq[JdbcRowDataQueryExecutionHandler] =
    Seq.fill(asyncScaleFactor)(new CnchJdbcRowDataQueryExecutionHandler(jdbcConfig))

  /**
   * Selects with no filter and no settings; passing the empty column list Nil is what separates
   * the All variants from asyncSelect.
   */
  def asyncSelectAll(dbName: String, tableName: String)
                    (implicit
                     retryDelay: DelayLike,
                     retryAttempts: FiniteAttempt): Future[util.Collection[util.HashMap[String, Object]]] =
    asyncSelectAll(dbName, tableName, filterCondition = None, querySettings = None)

  /**
   * Option(filterCondition) turns a null filter into None, so passing null behaves the same as the
   * overload without a filter.
   */
  def asyncSelectAll(dbName: String, tableName: String,
                     filterCondition: String)
                    (implicit
                     retryDelay: DelayLike,
                     retryAttempts: FiniteAttempt): Future[util.Collection[util.HashMap[String, Object]]] =
    asyncSelectAll(dbName, tableName, filterCondition = Option(filterCondition), querySettings = None)

  /**
   * Both strings go through Option separately, so either one may be null and is then treated as
   * absent.
   */
  def asyncSelectAll(dbName: String, tableName: String,
                     filterCondition: String, querySettings: String)
                    (implicit
                     retryDelay: DelayLike,
                     retryAttempts: FiniteAttempt): Future[util.Collection[util.HashMap[String, Object]]] =
    asyncSelectAll(dbName, tableName, filterCondition = Option(filterCondition), querySettings = Option(querySettings))

  def asyncSelectAll(dbName: String, tableName: String,
                     filterCondition: Option[String], querySettings: Option[String])
                    (
                      implicit
                      retryDelay: DelayLike,
                      retryAttempts: FiniteAttempt
                    ): Future[util.Collection[util.HashMap[String, Object]]] =
    asyncSelect(dbName, tableName, columnNamesIncluded = Nil, filterCondition, querySettings)

  /**
   * The RowData counterpart of asyncSelectAll: it passes an empty Array as the column list, and
   * that empty Array also becomes part of the constructor cache key.
   */
  def asyncSelectAllRowData(dbName: String, tableName: String)
                           (implicit
                            retryDelay: DelayLike,
                            retryAttempts: FiniteAttempt):
  Future[util.Collection[RowData]] =
    asyncSelectAllRowData(dbName, tableName, None, None)

  def asyncSelectAllRowData(dbName: String, tableName: String,
                            filterCondition: String)
                           (implicit
                            retryDelay: DelayLike,
                            retryAttempts: FiniteAttempt): Future[util.Collection[RowData]] =
    asyncSelectAllRowData(dbName, tableName, filterCondition = Option(filterCondition), None)

  def asyncSelectAllRowData(dbName: String, tableName: String,
                            filterCondition: String, querySettings: String)
                           (implicit
                            retryDelay: DelayLike,
                            retryAttempts: FiniteAttempt): Future[util.Collection[RowData]] =
    asyncSelectAllRowData(dbName, tableName, filterCondition = Option(filterCondition), querySettings = Option(querySettings))

  def asyncSelectAllRowData(dbName: String, tableName: String,
                            filterCondition: Option[String], querySettings: Option[String])
                           (implicit
                            retryDelay: DelayLike,
                            retryAttempts: FiniteAttempt): Future[util.Collection[RowData]] =
    asyncSelectRowData(dbName, tableName, columnNamesIncluded = Array.empty[String], filterCondition, querySettings)

  def asyncSelect(dbName: String, tableName: String,
                  columnNamesIncluded: Array[String])
                 (implicit
                  retryDelay: DelayLike,
                  retryAttempts: FiniteAttempt):
  Future[util.Collection[util.HashMap[String, Object]]] =
    asyncSelect(dbName, tableName, columnNamesIncluded, filterCondition = None, querySettings = None)

  def asyncSelect(dbName: String, tableName: String,
                  columnNamesIncluded: Array[String], filterCondition: String)
                 (implicit
                  retryDelay: DelayLike,
                  retryAttempts: FiniteAttempt):
  Future[util.Collection[util.HashMap[String, Object]]] =
    asyncSelect(dbName, tableName, columnNamesIncluded, filterCondition = Option(filterCondition), querySettings = None)

  def asyncSelect(dbName: String, tableName: String,
                  columnNamesIncluded: Array[String], filterCondition: String, querySettings: String)
                 (implicit
                  retryDelay: DelayLike,
                  retryAttempts: FiniteAttempt):
  Future[util.Collection[util.HashMap[String, Object]]] =
    asyncSelect(dbName, tableName, columnNamesIncluded, Option(filterCondition), Option(querySettings))

  /**
   * This is the core map-returning path. checkNonBlank validates dbName and tableName before
   * sqlSelect builds the statement, and the |> pipe from ChainingOps hands the SQL to the
   * inherited asyncExecuteQuery. Unlike asyncSelectRowData, it performs no schema lookup.
   */
  def asyncSelect(dbName: String, tableName: String,
                  columnNamesIncluded: Seq[String],
                  filterCondition: Option[String], querySettings: Option[String])
                 (implicit
                  retryDelay: DelayLike,
                  retryAttempts: FiniteAttempt):
  Future[util.Collection[util.HashMap[String, Object]]] = {
    import ChainingOps.scalaUtilChainingOps
    sqlSelect(checkNonBlank(dbName), checkNonBlank(tableName), columnNamesIncluded, filterCondition, querySettings) |> {
      super.asyncExecuteQuery(_)
    }
  }

  def asyncSelectRowData(dbName: String, tableName: String,
                         columnNamesIncluded: Array[String])
                        (implicit
                         retryDelay: DelayLike,
                         retryAttempts: FiniteAttempt):
  Future[util.Collection[RowData]] =
    asyncSelectRowData(dbName, tableName, columnNamesIncluded, filterCondition = None, querySettings = None)

  def asyncSelectRowData(dbName: String, tableName: String,
                         columnNamesIncluded: Array[String], filterCondition: String)
                        (implicit
                         retryDelay: DelayLike,
                         retryAttempts: FiniteAttempt):
  Future[util.Collection[RowData]] =
    asyncSelectRowData(dbName, tableName, columnNamesIncluded, filterCondition = Option(filterCondition), querySettings = None)

  def asyncSelectRowData(dbName: String, tableName: String,
                         columnNamesIncluded: Array[String], filterCondition: String, querySettings: String)
                        (implicit
                         retryDelay: DelayLike,
                         retryAttempts: FiniteAttempt):
  Future[util.Collection[RowData]] =
    asyncSelectRowData(dbName, tableName, columnNamesIncluded, Option(filterCondition), Option(querySettings))

  /**
   * Argument order matters here: sqlSelect runs first, so blank names fail before any DESCRIBE is
   * issued. On a cache miss, getOrElseUpdate evaluates its second argument, which runs
   * retrieveTableSchema synchronously on the calling thread before the async query is submitted.
   * Later calls with the same database, table and column contents reuse the stored constructor.
   * The key uses the raw dbName and tableName.
   */
  def asyncSelectRowData(dbName: String, tableName: String,
                         columnNamesIncluded: Array[String],
                         filterCondition: Option[String], querySettings: Option[String])
                        (implicit
                         retryDelay: DelayLike,
                         retryAttempts: FiniteAttempt):
  Future[util.Collection[RowData]] = {
    super.asyncExecuteQuery(
      sqlSelect(checkNonBlank(dbName), checkNonBlank(tableName), columnNamesIncluded, filterCondition, querySettings),
      mappedResultRowDataConstructors.getOrElseUpdate(
        (dbName, tableName, columnNamesIncluded),
        ResultSetRowDataConstructor(retrieveTableResolvedSchema(dbName, tableName, columnNamesIncluded)))
    )
  }

  /**
   * Being transient, the map is skipped by Java serialization, and being lazy, it is rebuilt empty
   * on first use after deserialization. The Array column list is wrapped as a Seq in the key, so
   * arrays with equal contents map to the same entry.
   */
  @transient private lazy val mappedResultRowDataConstructors =
    mutable.Map.empty[(String, String, Seq[String]), ResultSetRowDataConstructor]

  /**
   * Narrows the full table schema to the requested columns, then maps each ClickHouse type to a
   * Flink DataType through ClickHouseToFlinkTableDataTypeAdapter. Names and types stay in the same
   * positions, giving a physical-only ResolvedSchema.
   */
  private def retrieveTableResolvedSchema(dbName: String, tableName: String, columnNamesIncluded: Array[String])
                                         (implicit
                                          retryDelay: DelayLike,
                                          retryAttempts: FiniteAttempt): ResolvedSchema = {
    val schema: BasicTableSchema = retrieveTableSchema(dbName, tableName).filterByColumnNames(columnNamesIncluded)
    ResolvedSchema.physical(
      schema.columnNames.toArray,
      schema.columnTypes.map(ClickHouseToFlinkTableDataTypeAdapter.adapt).toArray)
  }

  /**
   * Issues the statement from sqlDescribeTable through the inherited execute and turns the parsed
   * (name, type) pairs into a BasicTableSchema.
   */
  private def retrieveTableSchema(dbName: String, tableName: String)
                                 (implicit retryDelay: DelayLike,
                                  retryAttempts: FiniteAttempt): BasicTableSchema = {
    import scala.collection.JavaConverters._

    // Known layouts of the DESCRIBE result, tried in turn until one parses
    val parserList = CnchResultSetUtils.describeTableResultParserList
    // parser is mutable and outlives a single attemptParse call. Once a later parser succeeds, it
    // stays in use for the rest of this lookup, and earlier parsers are never retried. head throws
    // if the list is empty.
    var parser = parserList.head
    val itParser = parserList.tail.iterator

    val sql = sqlDescribeTable(dbName, tableName)

    // On SQLException, the next parser is tried on the same ResultSet. With three parsers, for
    // example, a failure of the first moves to the second, a failure of the second moves to the
    // third, and a failure of the last raises a RuntimeException saying no parser fits. Any other
    // Throwable is wrapped with its cause. Exceptions thrown inside the catch handler, including
    // those from the recursive call, are not caught again by this try.
    def attemptParse(rs: java.sql.ResultSet): (String, String) =
      try
        parser.parse(rs)
      catch {
        case _: SQLException =>
          if (itParser.hasNext) {
            parser = itParser.next()
            attemptParse(rs) // Retry with next parser
          } else
            throw new RuntimeException("No valid parser to parse ResultSet")
        case e: Throwable => throw new RuntimeException("Failed to parse ResultSet", e)
      }

    // The block given to execute runs executeQuery on the same sql with attemptParse as the
    // function applied to the ResultSet, and its Java collection of pairs is converted with
    // asScala below.
    val columns = super.execute(sql) {
      _.executeQuery(sql, rs => attemptParse(rs))
    }

    BasicTableSchema(columns.asScala.toSeq)
  }

  /**
   * Clears the cached constructors before delegating to the superclass close, so a later
   * asyncSelectRowData on this instance would have to run DESCRIBE again to rebuild them.
   */
  override def close(): Unit = {
    mappedResultRowDataConstructors.clear()
    super.close()
  }
}
