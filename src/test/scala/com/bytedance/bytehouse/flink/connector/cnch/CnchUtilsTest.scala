/*
 * Exercises CnchUtils against a server on localhost:9000, database admin. It creates a table from
 * a column schema and clause settings, maps the columns to Flink types, inserts through a prepared
 * statement and truncates. It also reads table metadata directly and through CnchTableCache. The
 * remaining tests check which connection mode the statement helpers and the credential-specific
 * getJdbcConfig overloads produce.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.CreateTableClauseSettings
import com.bytedance.bytehouse.cnch.CnchConnectable.{ServerDirect, WorkerDirect}
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.CnchJdbc
import com.bytedance.bytehouse.jdbc.AssignHint
import com.bytedance.bytehouse.table.QualifiedTableName
import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import com.bytedance.bytehouse.commons.ChainingOps._
import org.apache.flink.table.api.DataTypes
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CnchUtilsTest {

  /**
   * Declared implicit, so any CnchUtils call with an implicit CnchConfig parameter resolves to
   * this database and gateway.
   */
  private implicit val config: CnchConfig = CnchConfig(database = "admin", tableName = "t", gatewayHost = Some("localhost"), gatewayPort = 9000)
  private val jdbcConfig = CnchJdbc.Config.by(config)

  /**
   * Covers unsigned, date, low-cardinality nullable, decimal, zoned DateTime64, array and Bool
   * columns, whose Flink mappings are checked below.
   */
  private val schema = BasicTableSchema(Seq(
    "id" -> "UInt64", "day" -> "Date", "name" -> "LowCardinality(Nullable(String))", "amount" -> "Decimal(10, 2)",
    "at" -> "DateTime64(3, 'UTC')", "tags" -> "Array(String)", "ok" -> "Bool"))

  @Test
  def createsDescribesInsertsAndTruncates(): Unit = {
    val stmt = CnchUtils.getJdbcStatement(None, jdbcConfig)
    CnchUtils.createTableIfNotExists(stmt)("events", schema,
      CreateTableClauseSettings(partitionBy = Some("toYYYYMM(day)"), orderBy = Some("id"), uniqueKey = Some("id")))
    // tap moves the result set onto its first row before getString reads the statement text.
    val ddl = stmt().executeQuery("SHOW CREATE TABLE admin.events").tap(_.next()).getString("statement")
    assertTrue(ddl.contains("ENGINE = CnchMergeTree PARTITION BY toYYYYMM(day) ORDER BY id UNIQUE KEY id"), ddl)

    // UInt64 maps to DECIMAL(20, 0) because its range is wider than BIGINT. Only the Nullable name
    // column is nullable, and its LowCardinality wrapper is not reflected in the type. The zoned
    // DateTime64 maps to TIMESTAMP(3), and array elements are non-null strings.
    assertEquals(
      DataTypes.ROW(
        DataTypes.FIELD("id", DataTypes.DECIMAL(20, 0).notNull()),
        DataTypes.FIELD("day", DataTypes.DATE().notNull()),
        DataTypes.FIELD("name", DataTypes.STRING()),
        DataTypes.FIELD("amount", DataTypes.DECIMAL(10, 2).notNull()),
        DataTypes.FIELD("at", DataTypes.TIMESTAMP(3).notNull()),
        DataTypes.FIELD("tags", DataTypes.ARRAY(DataTypes.STRING().notNull()).notNull()),
        DataTypes.FIELD("ok", DataTypes.BOOLEAN().notNull())).notNull().getLogicalType,
      CnchUtils.retrieveTableRowType(stmt, "admin.events"))
    assertEquals(schema.columns.map(_._1), CnchUtils.retrieveTableResolvedSchema(CnchUtils.getJdbcConnection(jdbcConfig), "events").getColumnNames.toArray.toSeq)

    // The prepared insert covers only the first two columns, id and day, which are bound below by
    // one-based index.
    val insert = CnchUtils.getInsertPreparedStatement("admin.events", BasicTableSchema(schema.columns.take(2)))(jdbcConfig)
    insert().setLong(1, 7L)
    insert().setDate(2, java.sql.Date.valueOf("2024-01-02"))
    insert().executeUpdate()
    insert.close()
    assertEquals(7L, stmt().executeQuery("SELECT id FROM admin.events WHERE day = DATE '2024-01-02'").tap(_.next()).getLong(1))
    // truncateTable takes the bare table name, and the emptied table is then read as admin.events.
    CnchUtils.truncateTable(stmt)("events")
    assertFalse(stmt().executeQuery("SELECT id FROM admin.events").next())

    val table = CnchUtils.getCnchTable("admin", "events")
    // rawKey lists the unique-key column names as declared when the table was created.
    assertEquals(Seq("id"), table.clauses.uniqueKey.rawKey)
    assertEquals(schema, table.schema)

    val cache = CnchTableCache(config)
    // The cache returns the same table even after the DROP, so it answers from its first lookup
    // rather than reading the server again.
    assertEquals(table, cache.getTable(QualifiedTableName("admin", "events")))
    stmt().execute("DROP TABLE admin.events")
    assertEquals(table, cache.getTable(QualifiedTableName("admin", "events")))
    stmt.close()
  }

  @Test
  def statementsRewriteDirectModes(): Unit = {
    // AssignHint(1, strict = true) is the hint that both withWorkerAssignHint(1, flag = true) and
    // withServerAssignHint(1, flag = true) are expected to carry.
    val hint = Some(AssignHint(1, strict = true))
    // getJdbcStatement keeps a worker hint as WorkerDirect. getServerJdbcStatement turns either
    // kind of hint into ServerDirect and keeps the hint.
    assertEquals(ServerDirect(None), CnchUtils.getJdbcStatement(None, jdbcConfig).cnchJdbcConfig.connectionMode)
    assertEquals(WorkerDirect(hint), CnchUtils.getJdbcStatement(None, jdbcConfig.withWorkerAssignHint(1, flag = true)).cnchJdbcConfig.connectionMode)
    assertEquals(ServerDirect(hint), CnchUtils.getServerJdbcStatement(None, jdbcConfig.withWorkerAssignHint(1, flag = true)).cnchJdbcConfig.connectionMode)
    assertEquals(ServerDirect(hint), CnchUtils.getServerJdbcStatement(None, jdbcConfig.withServerAssignHint(1, flag = true)).cnchJdbcConfig.connectionMode)
  }

  @Test
  def jdbcConfigsForEachCredential(): Unit = {
    // The token overload stores the token under api_key in the driver properties.
    val byToken = CnchUtils.getJdbcConfig("VOLCANO_PRIVATE", "gw.bytehouse.example", 19000, "token", "vw-1, vw-2", "db")
    assertEquals(Some("token"), byToken.driverProperties.get("api_key"))
    val byAccount = CnchUtils.getJdbcConfig("VOLCANO_PRIVATE", "gw.bytehouse.example", 19000, "acc", "user", "secret", "etl", "db", "t")
    assertEquals(Seq("acc", "user", "secret"), Seq("account", "user", "password").map(byAccount.driverProperties))
    // A blank fourth credential argument leaves impersonated_user_active_role unset. In the next
    // case, a blank first argument combined with a null fourth one is rejected.
    val byServiceToken = CnchUtils.getJdbcConfig("VOLCANO_PRIVATE", "gw.bytehouse.example", 19000, "st", "acc", "uid", " ", "etl", "db", "t")
    assertEquals(None, byServiceToken.driverProperties.get("impersonated_user_active_role"))
    assertThrows(classOf[IllegalArgumentException],
      () => CnchUtils.getJdbcConfig("VOLCANO_PRIVATE", "gw.bytehouse.example", 19000, " ", "acc", "uid", null, "etl", "db", "t"))
    // The host-only overloads pin a strict assign hint of 0. getJdbcConfig gives WorkerDirect and
    // getJdbcConfigServer gives ServerDirect.
    assertEquals(WorkerDirect(Some(AssignHint(0, strict = true))), CnchUtils.getJdbcConfig("gemini.local", "acc", "db", "t").connectionMode)
    assertEquals(ServerDirect(Some(AssignHint(0, strict = true))), CnchUtils.getJdbcConfigServer("gemini.local", "acc", "db", "t").connectionMode)
  }

}
