/*
 * Resolved source settings in Scala types, read by the table source and the lookup functions;
 * settings that may be absent are Options.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import scala.concurrent.duration.Duration

trait ClickHouseSourceConfigLike {
  val filterCondition: Option[String]
  val scanSplitSize: Int

  val lookupAsyncScaleFactor: Int
  val lookupAsyncBufferCapacity: Int
  val lookupMaxBatchSize: Int
  val lookupMaxBatchInterval: Duration
  val lookupBatchStragglerTimeout: Duration
  val lookupBatchStrategy: String
  /**
   * None turns the lookup cache off.
   */
  val lookupCacheMaxRows: Option[Long]
  val lookupCacheTtl: Option[Duration]
  val lookupCacheSkipMissingKey: Boolean
  val lookupMaxRetries: Int
}
