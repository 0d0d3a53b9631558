/*
 * Serializable base type for per-shard metrics, with no members.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.metrics

abstract class AbstractClickHouseShardMetrics extends Serializable
