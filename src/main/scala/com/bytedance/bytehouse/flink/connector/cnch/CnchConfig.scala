/*
 * Gathers every setting of the connector into one immutable case class that mixes in three config
 * traits, among them the source config. This covers database and table, credentials, JDBC and
 * gateway access, scan, lookup, flush and sink behaviour, metrics and logging. fromOptions reads
 * the settings from a Flink ReadableConfig and turns Java durations into Scala ones. merge
 * overlays one config on another field by field. The other members derive a log level, the
 * batch-lookup switch and the zone offset used for timestamps.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import java.time.{Instant, ZoneId, ZoneOffset, Duration => JDuration}

import scala.concurrent.duration.Duration

import com.bytedance.bytehouse.commons.JavaDurationOps
import com.bytedance.bytehouse.commons.LoggingUtils.logLevelForName
import com.bytedance.bytehouse.flink.cdc.connector.cnch.table.StartupOptions
import com.bytedance.bytehouse.flink.connector.cnch.{CnchConfigOptions => Options}
import org.apache.flink.configuration.{ConfigOption, ReadableConfig}
import org.apache.logging.log4j.Level

/**
 * Most defaults copy the matching option's default value. Seven fields, among them
 * startupModeOption, binlog, cdcMode and shardSplit, are never read by fromOptions and keep their
 * constructor defaults there.
 */
final case class CnchConfig(
    database: String,
    tableName: String,
    username: Option[String] = None,
    password: Option[String] = None,
    jdbcCustomSettings: Option[String] = None,
    jdbcLogLevel: String = Options.jdbcLogLevel.defaultValue(),
    isJdbcThroughGateway: Option[Boolean] = None,
    filterCondition: Option[String] = None,
    scanSplitSize: Int = Options.scanMaxSplitSize.defaultValue(),
    startupMode: Option[String] = None,
    startupModeOption: Option[StartupOptions] = None,
    binlog: Boolean = false,
    cdcMode: Boolean = false,
    bsnSplit: Boolean = false,
    shardSplit: Boolean = false,
    scanSplitWithMetafile: Boolean = false,
    scanRetries: Int = Options.scanCdcRetries.defaultValue(),
    scanShardStride: Int = Options.scanShardStride.defaultValue(),
    scanBinlogReadTimeout: Int = Options.scanBinlogReadTimeout.defaultValue(),
    lookupAsyncScaleFactor: Int = Options.lookupAsyncScaleFactor.defaultValue(),
    lookupAsyncBufferCapacity: Int = Options.lookupAsyncBufferCapacity.defaultValue(),
    lookupMaxBatchSize: Int = Options.lookupMaxBatchSize.defaultValue(),
    lookupMaxBatchInterval: Duration = CnchConfig.toScala(Options.lookupMaxBatchInterval.defaultValue()),
    lookupBatchStragglerTimeout: Duration = CnchConfig.toScala(Options.lookupBatchStragglerTimeout.defaultValue()),
    lookupBatchStrategy: String = Options.lookupBatchStrategy.defaultValue(),
    lookupCacheMaxRows: Option[Long] = None,
    lookupCacheTtl: Option[Duration] = None,
    lookupCacheSkipMissingKey: Boolean = Options.lookupCacheSkipMissingKey.defaultValue(),
    lookupMaxRetries: Int = Options.lookupMaxRetries.defaultValue(),
    flushInterval: Duration = CnchConfig.toScala(Options.flushInterval.defaultValue()),
    flushBatchSize: Int = Options.flushBatchSize.defaultValue(),
    flushMaxRetries: Int = Options.flushMaxRetries.defaultValue(),
    jdbcMaxRetryBackoff: Duration = CnchConfig.toScala(Options.jdbcMaxRetryBackoff.defaultValue()),
    override val enableStagingAreaForWrite: Option[Boolean] = None,
    isFlushWorkerDirect: Boolean = Options.isFlushWorkerDirect.defaultValue(),
    gatewayRegion: Option[String] = GatewayConfigDefaults.DefaultGatewayRegion,
    gatewayHost: Option[String] = None,
    gatewayPort: Int = GatewayConfigDefaults.DefaultGatewayPort,
    gatewayWarehouse: Option[String] = None,
    gatewayAccount: Option[String] = None,
    gatewayApiToken: Option[String] = None,
    gatewayServiceToken: Option[String] = None,
    gatewayImpersonatedAccountID: Option[String] = None,
    gatewayImpersonatedUserID: Option[String] = None,
    gatewayImpersonatedUserActiveRole: Option[String] = None,
    sinkMode: Option[String] = None,
    isUpsert: Boolean = Options.isUpsert.defaultValue(),
    providedUpdateColumns: Option[String] = None,
    sinkDataValidationMode: String = Options.sinkDataValidationMode.defaultValue(),
    isCheckpointDrainBuffer: Boolean = Options.isCheckpointDrainBuffer.defaultValue(),
    isPartialUpsertIgnoreNull: Boolean = Options.isPartialUpsertIgnoreNull.defaultValue(),
    timestampOffset: Option[String] = None,
    querySettings: Option[String] = None,
    metricsUpdateInterval: Duration = CnchConfig.toScala(Options.metricsUpdateInterval.defaultValue()),
    metricsLogLevel: String = Options.metricsLogLevel.defaultValue(),
    logMetricsWhenIdle: Boolean = Options.metricsLogWhenIdle.defaultValue(),
    queryInfoLogLevel: String = Options.queryInfoLogLevel.defaultValue(),
    logInvalidFieldValue: Boolean = Options.logInvalidFieldValue.defaultValue(),
    logQueries: Boolean = Options.logQueries.defaultValue(),
    logRecordsIn: Boolean = Options.logRecordsIn.defaultValue(),
    logRecordsOut: Boolean = Options.logRecordsOut.defaultValue(),
    useGemini: Boolean = false)
    extends GatewayConfig
    with BytehouseCdwConfig
    with CnchSourceConfig {

  /**
   * Parsed from the jdbcLogLevel name on first use; being transient and lazy, it is parsed again
   * in a deserialized copy.
   */
  @transient
  lazy val typedJdbcLogLevel: Level = logLevelForName(jdbcLogLevel)

  /**
   * Batching applies only when more than one key may share a batch; with lookupMaxBatchSize 1,
   * lookups go one key at a time.
   */
  def isBatchLookup: Boolean = lookupMaxBatchSize > 1

  /**
   * A field is taken from other when it differs from its value in a config built with only empty
   * database and table names, and kept from this config otherwise. For example, if other changes
   * flushBatchSize and has database "", the result takes other's flushBatchSize and this config's
   * database. A field that other sets to exactly its default value therefore never overrides.
   */
  def merge(other: CnchConfig): CnchConfig = {
    // The reference defaults are rebuilt on each call, so Option fields compare against None and
    // gatewayRegion against the default region.
    val defaults = CnchConfig(database = "", tableName = "").productIterator
    // Fields pair up by position, which holds because all three are CnchConfig products of the
    // same arity and order.
    val merged = productIterator.zip(other.productIterator).zip(defaults).map {
      case ((mine, theirs), default) => if (theirs != default) theirs else mine
    }
    // Rebuilds through the case class's single public constructor, whose parameters follow
    // productIterator order; primitives travel boxed and reflection unboxes them.
    // typedJdbcLogLevel lies outside the product and is derived anew.
    getClass.getConstructors.head.newInstance(merged.map(_.asInstanceOf[AnyRef]).toSeq: _*).asInstanceOf[CnchConfig]
  }

  /**
   * timestampOffset is parsed by ZoneOffset.of, as in "+08:00", and a malformed value throws.
   * Without it, the offset of the JVM's default zone at the current instant is used, so the result
   * can change across a daylight-saving switch.
   */
  def timestampOffsetWithFallback: ZoneOffset =
    timestampOffset.map(ZoneOffset.of).getOrElse(ZoneId.systemDefault().getRules.getOffset(Instant.now()))

}

/**
 * Helpers that build a config from Flink options.
 */
object CnchConfig {

  /**
   * Converts an option's Java duration, whether a default or a read value, to a Scala duration.
   */
  private def toScala(duration: JDuration): Duration = duration.asScala

  /**
   * getOptional returns nothing for an unset key and does not fall back to the option's default,
   * so fields read this way stay None unless configured.
   */
  private def optional[T](option: ConfigOption[T])(implicit options: ReadableConfig): Option[T] = {
    val value = options.getOptional(option)
    if (value.isPresent) Some(value.get) else None
  }

  /**
   * Reads the implicit options. Fields read with get take the option's default when unset, fields
   * read with optional stay None, and gatewayRegion falls back to the default gateway region.
   */
  def fromOptions(implicit options: ReadableConfig): CnchConfig = CnchConfig(
    database = options.get(Options.database),
    tableName = options.get(Options.table),
    username = optional(Options.username),
    password = optional(Options.password),
    jdbcCustomSettings = optional(Options.jdbcCustomSettings),
    jdbcLogLevel = options.get(Options.jdbcLogLevel),
    isJdbcThroughGateway = optional(Options.isJdbcThroughGateway),
    filterCondition = optional(Options.filterCondition),
    scanSplitSize = options.get(Options.scanMaxSplitSize),
    startupMode = optional(Options.scanStartupMode),
    scanRetries = options.get(Options.scanCdcRetries),
    scanShardStride = options.get(Options.scanShardStride),
    scanBinlogReadTimeout = options.get(Options.scanBinlogReadTimeout),
    lookupAsyncScaleFactor = options.get(Options.lookupAsyncScaleFactor),
    lookupAsyncBufferCapacity = options.get(Options.lookupAsyncBufferCapacity),
    lookupMaxBatchSize = options.get(Options.lookupMaxBatchSize),
    lookupMaxBatchInterval = toScala(options.get(Options.lookupMaxBatchInterval)),
    lookupBatchStragglerTimeout = toScala(options.get(Options.lookupBatchStragglerTimeout)),
    lookupBatchStrategy = options.get(Options.lookupBatchStrategy),
    lookupCacheMaxRows = optional(Options.lookupCacheMaxRows),
    lookupCacheTtl = optional(Options.lookupCacheTtl).map(toScala),
    lookupCacheSkipMissingKey = options.get(Options.lookupCacheSkipMissingKey),
    lookupMaxRetries = options.get(Options.lookupMaxRetries),
    flushInterval = toScala(options.get(Options.flushInterval)),
    flushBatchSize = options.get(Options.flushBatchSize),
    flushMaxRetries = options.get(Options.flushMaxRetries),
    jdbcMaxRetryBackoff = toScala(options.get(Options.jdbcMaxRetryBackoff)),
    enableStagingAreaForWrite = optional(Options.enableStagingAreaForWrite),
    isFlushWorkerDirect = options.get(Options.isFlushWorkerDirect),
    gatewayRegion = optional(Options.gatewayRegion).orElse(GatewayConfigDefaults.DefaultGatewayRegion),
    gatewayHost = optional(Options.gatewayHost),
    gatewayPort = options.get(Options.gatewayPort),
    gatewayWarehouse = optional(Options.gatewayWarehouse),
    gatewayAccount = optional(Options.gatewayAccount),
    gatewayApiToken = optional(Options.gatewayApiToken),
    gatewayServiceToken = optional(Options.gatewayServiceToken),
    gatewayImpersonatedAccountID = optional(Options.gatewayImpersonatedAccountID),
    gatewayImpersonatedUserID = optional(Options.gatewayImpersonatedUserID),
    gatewayImpersonatedUserActiveRole = optional(Options.gatewayImpersonatedUserActiveRole),
    sinkMode = optional(Options.sinkMode),
    isUpsert = options.get(Options.isUpsert),
    providedUpdateColumns = optional(Options.providedUpdateColumns),
    sinkDataValidationMode = options.get(Options.sinkDataValidationMode),
    isCheckpointDrainBuffer = options.get(Options.isCheckpointDrainBuffer),
    isPartialUpsertIgnoreNull = options.get(Options.isPartialUpsertIgnoreNull),
    timestampOffset = optional(Options.timestampOffset),
    querySettings = optional(Options.querySettings),
    metricsUpdateInterval = toScala(options.get(Options.metricsUpdateInterval)),
    metricsLogLevel = options.get(Options.metricsLogLevel),
    logMetricsWhenIdle = options.get(Options.metricsLogWhenIdle),
    queryInfoLogLevel = options.get(Options.queryInfoLogLevel),
    logInvalidFieldValue = options.get(Options.logInvalidFieldValue),
    logQueries = options.get(Options.logQueries),
    logRecordsIn = options.get(Options.logRecordsIn),
    logRecordsOut = options.get(Options.logRecordsOut))

}
