package com.bytedance.bytehouse.flink.connector.clickhouse.metrics

/**
 * Write metrics of a table's output format.
 */
abstract class AbstractClickHouseShardMetrics extends Serializable
