/*
 * Receives the number of keys looked up and the number of rows they returned.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.metrics

abstract class AbstractClickHouseLookupMetrics {
  def lookedUp(keys: Int, rows: Int): Unit
}
