package com.bytedance.bytehouse.flink.connector.clickhouse.metrics

/**
 * Counts of a lookup function's keys and the rows found for them.
 */
abstract class AbstractClickHouseLookupMetrics {
  def lookedUp(keys: Int, rows: Int): Unit
}
