/*
 * Declares the Flink option keys that source configs share: filtering and splitting for scans, and
 * concurrency, batching, caching and retries for lookups. Defaults come from the common defaults
 * trait. The filter condition, cache size and cache TTL are declared without a default.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import java.time.Duration

import com.bytedance.bytehouse.flink.configuration.ConfigOptionUtils._
import org.apache.flink.configuration.ConfigOption

trait ClickHouseSourceConfigCommonOptions {

  /**
   * A private object keeps the default constants out of this trait's own members while they are
   * imported below.
   */
  private object Defaults extends ClickHouseSourceConfigCommonDefaults

  import Defaults._

  val filterCondition: ConfigOption[String] = stringOption("scan.filter-condition")

  val scanMaxSplitSize: ConfigOption[Int] = intOption("scan.max-split-size", Some(DefaultScanMaxSplitSize))

  val lookupAsyncScaleFactor: ConfigOption[Int] = intOption("lookup.async.scale-factor", Some(DefaultLookupAsyncScaleFactor))

  val lookupAsyncBufferCapacity: ConfigOption[Int] = intOption("lookup.async.buffer-capacity", Some(DefaultLookupAsyncBufferCapacity))

  val lookupMaxBatchSize: ConfigOption[Int] = intOption("lookup.batch.max-size", Some(DefaultLookupMaxBatchSize))

  val lookupMaxBatchInterval: ConfigOption[Duration] = durationOption("lookup.batch.max-interval", Some(DefaultLookupMaxBatchInterval))

  val lookupBatchStragglerTimeout: ConfigOption[Duration] = durationOption("lookup.batch.straggler-timeout", Some(DefaultLookupBatchStragglerTimeout))

  val lookupBatchStrategy: ConfigOption[String] = stringOption("lookup.batch.strategy", Some(DefaultLookupBatchStrategy))

  /**
   * Left unset, no lookup cache is built.
   */
  val lookupCacheMaxRows: ConfigOption[Long] = longOption("lookup.cache.max-rows")

  val lookupCacheTtl: ConfigOption[Duration] = durationOption("lookup.cache.ttl")

  /**
   * False by default, so keys with no matching row are cached as well.
   */
  val lookupCacheSkipMissingKey: ConfigOption[Boolean] = booleanOption("lookup.cache.skip-missing-key", Some(false))

  val lookupMaxRetries: ConfigOption[Int] = intOption("lookup.max-retries", Some(DefaultLookupMaxRetries))

}
