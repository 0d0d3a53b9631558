/*
 * Holds the values that the common source options use as defaults.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import java.time.Duration

trait ClickHouseSourceConfigCommonDefaults {

  final val DefaultScanMaxSplitSize: Int = 100000

  final val DefaultLookupAsyncScaleFactor: Int = 2
  final val DefaultLookupAsyncBufferCapacity: Int = 100
  /**
   * A size of 1 leaves batch lookup off, since CnchConfig.isBatchLookup needs more than 1.
   */
  final val DefaultLookupMaxBatchSize: Int = 1
  final val DefaultLookupMaxBatchInterval: Duration = Duration.ofMillis(100)
  final val DefaultLookupBatchStragglerTimeout: Duration = Duration.ofMillis(10)
  final val DefaultLookupBatchStrategy: String = "size-or-interval"
  final val DefaultLookupMaxRetries: Int = 3

}
