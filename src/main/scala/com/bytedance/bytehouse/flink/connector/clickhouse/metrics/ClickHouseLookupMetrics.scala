/*
 * Counts lookup keys and returned rows in two Flink counters, lookupKeys and lookupRows,
 * registered in the given metric group.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.metrics

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseSourceConfigLike
import org.apache.flink.metrics.MetricGroup

final class ClickHouseLookupMetrics(group: MetricGroup) extends AbstractClickHouseLookupMetrics {

  private val keys = group.counter("lookupKeys")
  private val rows = group.counter("lookupRows")

  override def lookedUp(keyCount: Int, rowCount: Int): Unit = {
    keys.inc(keyCount)
    rows.inc(rowCount)
  }
}

object ClickHouseLookupMetrics {
  /**
   * Each call builds new counters in the given group.
   */
  def apply(group: MetricGroup, config: ClickHouseSourceConfigLike): AbstractClickHouseLookupMetrics = new ClickHouseLookupMetrics(group)
}
