/*
 * Builds CNCH JDBC configs, connections and statements, and uses them to read table metadata and
 * run DDL. The getJdbcConfig overloads turn gateway settings into a CnchConfig and pass it to
 * CnchJdbc.Config.by. The connection, statement and prepared-statement factories then pair that
 * config with a new CnchShardDiscovery, handing over its retrieveUrls method as a function.
 * getServerJdbcStatement rewrites the connection mode to ServerDirect before delegating to
 * getJdbcStatement. Schema readers map ClickHouse column types to a Flink ResolvedSchema or
 * RowType, and the DDL helpers log before and after running their SQL.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlUtils.TableEngineTypes
import com.bytedance.bytehouse.clickhouse.ClickHouseTable.CnchTableType
import com.bytedance.bytehouse.clickhouse.{ClickHouseSqlClauseUtils, ClickHouseSqlUtils, ClickHouseTable}
import com.bytedance.bytehouse.cnch.CnchConnectable.{CnchDirect, ServerDirect, WorkerDirect}
import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.Preconditions
import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.{CnchJdbc, CnchJdbcConnectionOctopus, CnchJdbcPreparedStatementOctopus, CnchJdbcStatementOctopus}
import com.bytedance.bytehouse.flink.connector.cnch.shard.CnchShardDiscovery
import com.bytedance.bytehouse.flink.table.RowTypeUtils
import com.bytedance.bytehouse.flink.table.catalog.ClickHouseToFlinkTableDataTypeAdapter
import com.bytedance.bytehouse.jdbc.{JdbcOpsUtils, JdbcPreparedStatement, LazyStatement}
import com.bytedance.bytehouse.jdbc.JdbcStatement.StatementMagnet
import com.bytedance.bytehouse.table.TableSchema.{BasicTableSchema, BasicTableSchemaOps}
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.types.logical.RowType
import org.apache.logging.log4j.LogManager

object CnchUtils {
  @transient private lazy val log = LogManager.getLogger(CnchUtils.getClass)

  /**
   * Supplies the CnchMergeTree engine type to any call in this object that takes that type
   * implicitly.
   */
  private implicit lazy val tableEngineType: TableEngineTypes.CnchMergeTree.type = TableEngineTypes.CnchMergeTree

  /**
   * Uses default settings except for the database and table names, and reads the table definition
   * through a server-mode statement.
   */
  def getCnchTable(dbName: String, tableName: String): ClickHouseTable = {
    val jdbcConfig = CnchJdbc.Config.by(CnchConfig(
      database = dbName,
      tableName = tableName,
    ))
    val conn = getJdbcConnection(jdbcConfig)
    // Because this goes through getServerJdbcStatement, a WorkerDirect or CnchDirect mode in the
    // config becomes ServerDirect for this lookup.
    val jdbcStmt = getServerJdbcStatement(None, jdbcConfig)
    // Both the connection and the statement opened above are closed, whether or not the table is
    // retrieved.
    try JdbcOpsUtils.retrieveClickHouseTable(jdbcStmt, dbName, tableName, CnchTableType, jdbcConfig.jdbcLogLevel)
    finally {
      conn.close()
      jdbcStmt.close()
    }
  }

  /**
   * Builds the Flink RowType from the same physical schema that retrieveTableResolvedSchema
   * returns.
   */
  def retrieveTableRowType(jdbcStmt: CnchJdbcStatementOctopus, tableName: String): RowType =
    retrieveTableResolvedSchema(jdbcStmt, tableName) |> RowTypeUtils.rowTypeOf

  /**
   * Every column becomes a physical column, and names and types keep their order, so the name at
   * index i pairs with the adapted type at index i.
   */
  def retrieveTableResolvedSchema(jdbcStmt: CnchJdbcStatementOctopus, tableName: String): ResolvedSchema = {
    val schema = JdbcOpsUtils.retrieveTableSchema(jdbcStmt, tableName)
    ResolvedSchema.physical(
      schema.columnNames.toArray,
      schema.columnTypes.map(ClickHouseToFlinkTableDataTypeAdapter.adapt(_)).toArray)
  }

  /**
   * Opens a new statement from the connection's config, scoped by Using.resource. It uses
   * getJdbcStatement, not the server variant, so a WorkerDirect mode stays as it is.
   */
  def retrieveTableResolvedSchema(conn: CnchJdbcConnectionOctopus, tableName: String): ResolvedSchema = {
    Using.resource(getJdbcStatement(None, conn.cnchJdbcConfig)) { jdbcStmt =>
      retrieveTableResolvedSchema(jdbcStmt, tableName)
    }
  }

  /**
   * Returns the Boolean that stmt.op yields from the execute call. clauseSettings defaults to
   * CreateTableClauseSettings.default_, and the database comes from the implicit CnchConfig.
   */
  def createTableIfNotExists(stmt: CallByLambdaOperable0[LazyStatement])(
      tableName: String,
      schema: BasicTableSchema,
      clauseSettings: ClickHouseSqlClauseUtils.CreateTableClauseSettings =
      ClickHouseSqlClauseUtils.CreateTableClauseSettings.default_
  )(implicit config: CnchConfig): Boolean = {
    log.info(s"Creating table '$tableName' if it does not exist ...")
    // op takes two lambdas; the first is left empty, and the second gets the real statement by
    // calling apply() on the LazyStatement.
    stmt.op { _ =>
      // do nothing
    } { lazyStmt =>
      lazyStmt
        .apply()
        .execute(
          ClickHouseSqlUtils
            .sqlCreateTableIfNotExists(config.database, tableName, schema, None, clauseSettings) tap { sql =>
            log.info(s"Executing SQL statement:\n$sql")
          })
    } tap (_ => log.info(s"Table '$tableName' has been created or already exists"))
  }

  /**
   * Works like createTableIfNotExists: the first lambda does nothing, and the Boolean from execute
   * on the truncate SQL is returned.
   */
  def truncateTable(stmt: CallByLambdaOperable0[LazyStatement])(tableName: String)(implicit config: CnchConfig): Boolean = {
    log.info(s"Truncating table '$tableName' ...")
    stmt.op { _ =>
      // do nothing
    } { lazyStmt =>
      lazyStmt
        .apply()
        .execute(ClickHouseSqlUtils.sqlTruncateTable(config.database, tableName))
    } tap (_ => log.info(s"Successfully truncated table '$tableName'"))
  }

  /**
   * retrieveUrls is passed as a function, so the connection can ask for URLs when it needs them.
   * Each call creates its own discovery.
   */
  def getJdbcConnection(config: CnchJdbc.Config): CnchJdbcConnectionOctopus = {
    val discovery = new CnchShardDiscovery(config)
    new CnchJdbcConnectionOctopus(discovery.retrieveUrls _, config)
  }

  def getJdbcConnection(gatewayRegion: String,
      gatewayHost: String,
      gatewayPort: Int,
      gatewayApiToken: String,
      gatewayWarehouse: String,
      database: String): CnchJdbcConnectionOctopus = {
    // Builds the config with the placeholder table name, then opens a connection on it.
    getJdbcConfig(gatewayRegion, gatewayHost, gatewayPort, gatewayApiToken, gatewayWarehouse, database) |> { config =>
      getJdbcConnection(config)
    }
  }

  /**
   * Mode mapping: WorkerDirect(Some(h)) becomes ServerDirect(Some(h)), WorkerDirect(None) becomes
   * ServerDirect(None), and CnchDirect becomes ServerDirect(None). Any other mode, ServerDirect
   * included, passes through unchanged. The result then goes through getJdbcStatement.
   */
  def getServerJdbcStatement(paramsMagnetOpt: Option[StatementMagnet], config: CnchJdbc.Config): CnchJdbcStatementOctopus = {
    val newConfig = config.connectionMode match {
      case workerDirect: WorkerDirect =>
        if (workerDirect.assignHint.isDefined) {
          config.copy(connectionMode = ServerDirect(workerDirect.assignHint))
        } else {
          config.copy(connectionMode = ServerDirect(None))
        }
      case _: CnchDirect =>
        config.copy(connectionMode = ServerDirect(None))
      case _ =>
        config
    }
    getJdbcStatement(paramsMagnetOpt, newConfig)
  }

  /**
   * ServerDirect is rebuilt with its own hint, and CnchDirect becomes ServerDirect(None). Any
   * other mode, such as WorkerDirect, reaches discovery unchanged, so discovery never sees
   * CnchDirect from this method.
   */
  def getJdbcStatement(paramsMagnetOpt: Option[StatementMagnet], config: CnchJdbc.Config): CnchJdbcStatementOctopus = {
    val newConfig = config.connectionMode match {
      case ServerDirect(assignHint) =>
        if (assignHint.isDefined) {
          config.copy(connectionMode = ServerDirect(assignHint))
        } else {
          config.copy(connectionMode = ServerDirect(None))
        }
      case _: CnchDirect =>
        config.copy(connectionMode = ServerDirect(None))
      case _ =>
        config
    }
    val discovery = new CnchShardDiscovery(newConfig)
    new CnchJdbcStatementOctopus(paramsMagnetOpt, discovery.retrieveUrls _, newConfig)
  }

  /**
   * Uses API-token gateway settings and no StatementMagnet.
   */
  def getJdbcStatement(gatewayRegion: String,
      gatewayHost: String,
      gatewayPort: Int,
      gatewayApiToken: String,
      gatewayWarehouse: String,
      database: String): CnchJdbcStatementOctopus = {
    getJdbcConfig(
      gatewayRegion,
      gatewayHost,
      gatewayPort,
      gatewayApiToken,
      gatewayWarehouse,
      database) pipe { config =>
      getJdbcStatement(None, config)
    }
  }

  /**
   * For callers that only need database-level access; it delegates to the table-aware API-token
   * overload.
   */
  def getJdbcConfig(gatewayRegion: String,
      gatewayHost: String,
      gatewayPort: Int,
      gatewayApiToken: String,
      gatewayWarehouse: String,
      database: String): CnchJdbc.Config =
    getJdbcConfig(
      gatewayRegion,
      gatewayHost,
      gatewayPort,
      gatewayApiToken,
      gatewayWarehouse,
      database,
      // placeholder table name
      tableName = "dummy")

  /**
   * Authenticates with a gateway API token; every string argument is wrapped in Some as given.
   */
  def getJdbcConfig(gatewayRegion: String,
      gatewayHost: String,
      gatewayPort: Int,
      gatewayApiToken: String,
      gatewayWarehouse: String,
      database: String,
      tableName: String): CnchJdbc.Config = CnchConfig(
    gatewayRegion = Some(gatewayRegion),
    gatewayHost = Some(gatewayHost),
    gatewayPort = gatewayPort,
    gatewayApiToken = Some(gatewayApiToken),
    gatewayWarehouse = Some(gatewayWarehouse),
    database = database,
    tableName = tableName,
  ) |> { cnchConfig =>
    CnchJdbc.Config.by(cnchConfig)
  }

  /**
   * Authenticates with an account ID plus username and password instead of an API token.
   */
  def getJdbcConfig(gatewayRegion: String,
      gatewayHost: String,
      gatewayPort: Int,
      accountId: String,
      username: String,
      password: String,
      gatewayWarehouse: String,
      database: String,
      tableName: String): CnchJdbc.Config = CnchConfig(
    gatewayRegion = Some(gatewayRegion),
    gatewayHost = Some(gatewayHost),
    gatewayPort = gatewayPort,
    gatewayAccount = Some(accountId),
    username = Some(username),
    password = Some(password),
    gatewayWarehouse = Some(gatewayWarehouse),
    database = database,
    tableName = tableName,
  ) |> { cnchConfig =>
    CnchJdbc.Config.by(cnchConfig)
  }

  /**
   * Service-token impersonation: the token, account ID and user ID go through
   * Preconditions.checkNonBlank. The active role is optional, so null, "" or "  " give None, while
   * "admin" gives Some("admin").
   */
  def getJdbcConfig(gatewayRegion: String,
      gatewayHost: String,
      gatewayPort: Int,
      gatewayServiceToken: String,
      gatewayImpersonatedAccountID: String,
      gatewayImpersonatedUserID: String,
      gatewayImpersonatedUserActiveRole: String,
      gatewayWarehouse: String,
      database: String,
      tableName: String): CnchJdbc.Config = CnchConfig(
    gatewayRegion = Some(gatewayRegion),
    gatewayHost = Some(gatewayHost),
    gatewayPort = gatewayPort,
    gatewayServiceToken = Some(gatewayServiceToken |> Preconditions.checkNonBlank),
    gatewayImpersonatedAccountID = Some(gatewayImpersonatedAccountID |> Preconditions.checkNonBlank),
    gatewayImpersonatedUserID = Some(gatewayImpersonatedUserID |> Preconditions.checkNonBlank),
    gatewayImpersonatedUserActiveRole = Option(gatewayImpersonatedUserActiveRole).filter(_.trim.nonEmpty),
    gatewayWarehouse = Some(gatewayWarehouse),
    database = database,
    tableName = tableName,
  ) |> { cnchConfig =>
    CnchJdbc.Config.by(cnchConfig)
  }

  /**
   * Gemini mode with only a host and account, pinned to warehouse select hint 0 and worker assign
   * hint (0, true).
   */
  def getJdbcConfig(geminiHost: String,
                    gatewayAccount: String,
                    database: String,
                    tableName: String): CnchJdbc.Config = {
    val config = CnchConfig(
      gatewayHost = Some(geminiHost),
      gatewayAccount = Some(gatewayAccount),
      database = database,
      tableName = tableName,
      useGemini = true,
    ) |> { cnchConfig =>
      CnchJdbc.Config.by(cnchConfig)
    }
    config.withWarehouseSelectHint(0)
      .withWorkerAssignHint(0, true)
  }

  /**
   * Same as the Gemini getJdbcConfig, except that it sets a server assign hint (0, true) instead
   * of a worker one.
   */
  def getJdbcConfigServer(geminiHost: String,
                    gatewayAccount: String,
                    database: String,
                    tableName: String): CnchJdbc.Config = {
    val config = CnchConfig(
      gatewayHost = Some(geminiHost),
      gatewayAccount = Some(gatewayAccount),
      database = database,
      tableName = tableName,
      useGemini = true,
    ) |> { cnchConfig =>
      CnchJdbc.Config.by(cnchConfig)
    }
    config.withWarehouseSelectHint(0)
      .withServerAssignHint(0, true)
  }

  /**
   * The INSERT lists the schema's columns in schema order, so bound parameters must follow that
   * same order.
   */
  def getInsertPreparedStatement(tableName: String, schema: BasicTableSchema)(implicit config: CnchJdbc.Config): CnchJdbcPreparedStatementOctopus = {
    getJdbcPreparedStatement(
      sql = ClickHouseSqlUtils.sqlInsert(tableName, schema.columnNames.toArray),
      config
    )
  }

  /**
   * Each call creates its own discovery and wraps the SQL as JdbcPreparedStatement.BySql.
   */
  def getJdbcPreparedStatement(sql: String, config: CnchJdbc.Config): CnchJdbcPreparedStatementOctopus = {
    val discovery = new CnchShardDiscovery(config)
    new CnchJdbcPreparedStatementOctopus(JdbcPreparedStatement.BySql(sql), discovery.retrieveUrls _, config)
  }
}
