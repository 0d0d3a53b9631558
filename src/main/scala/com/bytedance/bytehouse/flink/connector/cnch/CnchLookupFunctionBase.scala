/*
 * Supplies the ByteHouse-specific parts of a lookup join: shard discovery, JDBC connections and
 * statements, key serialization, metrics and the lookup SQL, all derived from the inherited
 * config. The JDBC config is built once from config and shared by shard discovery and by every
 * connection or statement created here. Most members are transient lazy vals, so they are not
 * serialized with the function and are built on first use after it is deserialized.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseLookupFunctionLike
import com.bytedance.bytehouse.flink.connector.clickhouse.metrics.{AbstractClickHouseLookupMetrics, ClickHouseLookupMetrics}
import com.bytedance.bytehouse.flink.connector.cnch.jdbc.CnchJdbc.Config
import com.bytedance.bytehouse.flink.connector.cnch.jdbc._
import com.bytedance.bytehouse.flink.connector.cnch.shard.CnchShardDiscovery
import com.bytedance.bytehouse.flink.connector.cnch.util.ByteHouseCdwSqlUtils
import com.bytedance.bytehouse.jdbc.JdbcPreparedStatement.BySql
import org.apache.flink.metrics.MetricGroup
import org.apache.logging.log4j.LogManager

trait CnchLookupFunctionBase extends ClickHouseLookupFunctionLike[CnchConfig] {

	@transient
	private lazy val log = LogManager.getLogger(this.getClass)

	@transient
	private lazy val jdbcConfig = Config.by(config)

	@transient
	final override protected lazy val shardDiscovery: CnchShardDiscovery = new CnchShardDiscovery(jdbcConfig)

	@transient
	final override protected lazy implicit val jdbcConnection: CnchJdbcConnectionOctopus = {
		log.info(
			"Constructing JDBC Connections..."
		)
		// The URLs are passed as a function rather than a list, so the connection asks shard
		// discovery whenever it calls it instead of holding a fixed snapshot.
		new CnchJdbcConnectionOctopus(() => shardDiscovery.retrieveUrls, jdbcConfig)
	}

	final override protected def getLookupMetrics: MetricGroup => AbstractClickHouseLookupMetrics = ClickHouseLookupMetrics.apply(_, config)

	@transient
	final override protected lazy val keyRowSerializer = new CnchRowSerializer(
		keyNames, keyTypes, config.timestampOffsetWithFallback,
		treatNullAsDefault = false, writeJsonAsString = false
	)

	final override protected def newLookupPreparedStatement(): CnchJdbcPreparedStatementOctopus = new CnchJdbcPreparedStatementOctopus(
		queryObject = BySql(sqlLookup),
		() => shardDiscovery.retrieveUrls,
		jdbcConfig
	)

	final override protected def newLookupStatement(): CnchJdbcStatementOctopus = new CnchJdbcStatementOctopus(
		None,
		() => shardDiscovery.retrieveUrls,
		jdbcConfig
	)

	/**
	 * A strict val, unlike its neighbours, so it is computed when the function is constructed and
	 * serialized along with it.
	 */
	override protected final val commonLookupSettings = ByteHouseCdwSqlUtils.commonLookupSettings()

	@transient
	private lazy val sqlLookup = ByteHouseCdwSqlUtils
		.sqlLookup(fieldNames, keyNames, config)
		.tap { sql =>
			log.info(
				s"SQL for lookup:\n$sql"
			)
		}

}
