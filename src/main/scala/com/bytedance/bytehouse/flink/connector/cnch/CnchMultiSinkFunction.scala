/*
 * Sink that writes records to several ByteHouse tables, creating a JDBC statement and an output
 * format per table through the abstract multi-sink base. For each table, the shared connector
 * config is copied with that table's database and name. When an output format is created, the copy
 * is then overlaid with any entry for that table in tableConfigMap. The table's schema and unique
 * key come from tableCache, and together with the resolved config they decide the sink mode passed
 * to CnchShardOutputFormat.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import java.sql.Driver

import com.bytedance.bytehouse.clickhouse.ClickHouseExprUtils
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.connector.clickhouse.{AbstractClickHouseMultiSinkFunction, ClickHouseTableCache}
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.AbstractClickHouseShardMetrics
import com.bytedance.bytehouse.flink.connector.clickhouse.AbstractClickHouseMultiSinkFunction.RecordSerializer
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.CnchJdbc.Config
import com.bytedance.bytehouse.jdbc.JdbcStatementOctopus
import com.bytedance.bytehouse.table.QualifiedTableName
import org.apache.logging.log4j.LogManager

import scala.concurrent.duration.Duration

final class CnchMultiSinkFunction[IN](
	config: CnchConfig,
	tableConfigMap: Map[QualifiedTableName, CnchConfig],
	tableCache: ClickHouseTableCache,
	cleanupInterval: Duration,
	serializer: RecordSerializer[IN]
) extends AbstractClickHouseMultiSinkFunction(
	tableCache,
	cleanupInterval,
	serializer
) {

	@transient
	private lazy val log = LogManager.getLogger(this.getClass)

	/**
	 * Uses only the per-table copy, not the table-level overrides. The cast is unchecked because T
	 * is erased.
	 */
	override protected def getJdbcStatementOctopus[T <: Driver](
		qualifiedTableName: QualifiedTableName
	): JdbcStatementOctopus[T] = CnchUtils.getServerJdbcStatement(
		paramsMagnetOpt = None,
		Config.by(createConfigCopy(qualifiedTableName))
	).asInstanceOf[JdbcStatementOctopus[T]]

	override protected def createOutputFormat(
		qualifiedTableName: QualifiedTableName,
		metricsOpt: Option[AbstractClickHouseShardMetrics]
	): AbstractMultiSinkOutputFormat = {
		val baseConfig = createConfigCopy(qualifiedTableName)
		val table = tableCache.getTable(qualifiedTableName)
		val tableConfig = resolvedTableConfig(baseConfig, qualifiedTableName)
		// Splits the unique-key expression into its operand columns, which then help decide the
		// sink mode below.
		val uniqueKeys = table.clauses.uniqueKey.rawKey.flatMap(ClickHouseExprUtils.getOperands)
		val sinkMode = createSinkMode(tableConfig, table.schema, uniqueKeys)

		log.info(
			s"Creating CnchOutputFormat: UniqueKeys: $uniqueKeys | SinkMode: $sinkMode"
		)

		CnchShardOutputFormat
			.build(tableConfig, table.schema, metricsOpt, sinkMode)
			.tap(setOutputFormatContext)
	}

	/**
	 * For example, for db.t with an entry in tableConfigMap the result is the copy merged with
	 * that entry. Otherwise it is the copy unchanged.
	 */
	private def resolvedTableConfig(tableConfig: CnchConfig, qualifiedTableName: QualifiedTableName) =
		tableConfigMap
			.get(qualifiedTableName)
			.map { config =>
				// override the write config with table-level ones.
				log.info(
					s"Table-level config found for $qualifiedTableName" +
					s": $config"
				)
				tableConfig.merge(config)
			}
			.getOrElse(
				tableConfig
			)

	private def createConfigCopy(qualifiedTableName: QualifiedTableName) = {
		config.copy(
			database = qualifiedTableName.dbName,
			tableName = qualifiedTableName.tableName
		)
	}

}
