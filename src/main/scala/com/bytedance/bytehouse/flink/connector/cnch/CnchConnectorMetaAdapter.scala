/*
 * Defines the connector adapter named "cnch", which pairs external property names with options
 * from CnchConfigOptions through mapping. Each pairing is a lazy MappingEntry field on
 * AbstractCnchConnectorMetaAdapter. propNameAdapter gathers the listed fields, turns each into a
 * pair with fromExternalToInternal and builds one Map from the pairs. CnchConnectorMetaAdapter is
 * the concrete singleton, and other subclasses may replace the non-final entries. Because the
 * entries and the map are all lazy, any such replacement is already in effect when the map is
 * first built.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.flink.sdk.FlinkMetaAdapter.mapping
import com.bytedance.bytehouse.flink.sdk.{ConnectorMetaAdapter, MetaAdapter}

/**
 * Singleton adapter; instanceName carries the same "cnch" string that the class passes to the
 * ConnectorMetaAdapter constructor.
 */
object CnchConnectorMetaAdapter extends AbstractCnchConnectorMetaAdapter {
  override val instanceName: String = "cnch"
}

/**
 * Subclasses may override the non-final entries (credentials, JDBC, target table, most flush
 * settings, gateway, sink mode and part of the logging group) to bind another key or option; the
 * final ones are fixed. A new option needs both a field here and a place in the propNameAdapter
 * list, because a field left out of that list never reaches the map.
 */
abstract class AbstractCnchConnectorMetaAdapter extends ConnectorMetaAdapter("cnch") {
  /**
   * The first argument to mapping is the external property name as a literal, so renaming the
   * Scala field leaves the key users supply unchanged.
   */
  lazy val username: MetaAdapter.MappingEntry = mapping("username", CnchConfigOptions.username)
  lazy val password: MetaAdapter.MappingEntry = mapping("password", CnchConfigOptions.password)
  lazy val jdbcQueryTimeout: MetaAdapter.MappingEntry = mapping("jdbcQueryTimeout", CnchConfigOptions.jdbcQueryTimeout)
  lazy val jdbcCustomSettings: MetaAdapter.MappingEntry = mapping("jdbcCustomSettings", CnchConfigOptions.jdbcCustomSettings)
  lazy val jdbcLogLevel: MetaAdapter.MappingEntry = mapping("jdbcLogLevel", CnchConfigOptions.jdbcLogLevel)
  /**
   * The key enableGatewayConnection is bound to the option isJdbcThroughGateway, so the field name
   * and the option name differ here.
   */
  lazy val enableGatewayConnection: MetaAdapter.MappingEntry = mapping("enableGatewayConnection", CnchConfigOptions.isJdbcThroughGateway)

  /**
   * database and tableName stay overridable, so a subclass can bind them to other keys or options.
   */
  lazy val database: MetaAdapter.MappingEntry = mapping("database", CnchConfigOptions.database)
  lazy val tableName: MetaAdapter.MappingEntry = mapping("tableName", CnchConfigOptions.table)

  /**
   * Scan entries are final, so no subclass can rebind them.
   */
  final lazy val filterCondition: MetaAdapter.MappingEntry = mapping("filterCondition", CnchConfigOptions.filterCondition)
  final lazy val scanMaxSplitSize: MetaAdapter.MappingEntry = mapping("scanMaxSplitSize", CnchConfigOptions.scanMaxSplitSize)
  /**
   * The key users supply is scanStartMode, not the field name scanStartupMode.
   */
  final lazy val scanStartupMode: MetaAdapter.MappingEntry = mapping("scanStartMode", CnchConfigOptions.scanStartupMode)
  /**
   * The key is scanRetries, while the bound option is scanCdcRetries.
   */
  final lazy val scanCdcRetries: MetaAdapter.MappingEntry = mapping("scanRetries", CnchConfigOptions.scanCdcRetries)
  final lazy val scanShardStride: MetaAdapter.MappingEntry = mapping("scanShardStride", CnchConfigOptions.scanShardStride)
  final lazy val scanBinlogReadTimeout: MetaAdapter.MappingEntry = mapping("scanBinlogReadTimeout", CnchConfigOptions.scanBinlogReadTimeout)

  /**
   * Lookup entries are final; each key matches its field name, and each option matches it except
   * for case.
   */
  final lazy val lookupAsyncScaleFactor: MetaAdapter.MappingEntry = mapping("lookupAsyncScaleFactor", CnchConfigOptions.lookupAsyncScaleFactor)
  final lazy val lookupAsyncBufferCapacity: MetaAdapter.MappingEntry = mapping("lookupAsyncBufferCapacity", CnchConfigOptions.lookupAsyncBufferCapacity)
  final lazy val lookupMaxBatchSize: MetaAdapter.MappingEntry = mapping("lookupMaxBatchSize", CnchConfigOptions.lookupMaxBatchSize)
  final lazy val lookupMaxBatchInterval: MetaAdapter.MappingEntry = mapping("lookupMaxBatchInterval", CnchConfigOptions.lookupMaxBatchInterval)
  final lazy val lookupBatchStragglerTimeout: MetaAdapter.MappingEntry = mapping("lookupBatchStragglerTimeout", CnchConfigOptions.lookupBatchStragglerTimeout)
  final lazy val lookupBatchStrategy: MetaAdapter.MappingEntry = mapping("lookupBatchStrategy", CnchConfigOptions.lookupBatchStrategy)
  final lazy val lookupCacheMaxRows: MetaAdapter.MappingEntry = mapping("lookupCacheMaxRows", CnchConfigOptions.lookupCacheMaxRows)
  final lazy val lookupCacheTtl: MetaAdapter.MappingEntry = mapping("lookupCacheTtl", CnchConfigOptions.lookupCacheTtl)
  final lazy val lookupCacheSkipMissingKey: MetaAdapter.MappingEntry = mapping("lookupCacheSkipMissingKey", CnchConfigOptions.lookupCacheSkipMissingKey)
  final lazy val lookupMaxRetries: MetaAdapter.MappingEntry = mapping("lookupMaxRetries", CnchConfigOptions.lookupMaxRetries)

  /**
   * Group-by and partition entries are final and, like the rest, are only created when first read,
   * which normally happens while propNameAdapter is being built.
   */
  final lazy val groupByKey: MetaAdapter.MappingEntry = mapping("groupByKey", CnchConfigOptions.groupByKey)
  final lazy val groupByExpression: MetaAdapter.MappingEntry = mapping("groupByExpression", CnchConfigOptions.groupByExpression)
  final lazy val groupByNumberOfGroups: MetaAdapter.MappingEntry = mapping("groupByNumberOfGroups", CnchConfigOptions.groupByNumberOfGroups)

  final lazy val partitionKey: MetaAdapter.MappingEntry = mapping("partitionKey", CnchConfigOptions.partitionKey)
  final lazy val partitionExpression: MetaAdapter.MappingEntry = mapping("partitionExpression", CnchConfigOptions.partitionExpression)

  /**
   * Flush entries are mostly overridable; maxRowsPerSecond in this group is final.
   */
  lazy val flushInterval: MetaAdapter.MappingEntry = mapping("flushInterval", CnchConfigOptions.flushInterval)
  lazy val flushBatchSize: MetaAdapter.MappingEntry = mapping("flushBatchSize", CnchConfigOptions.flushBatchSize)
  lazy val flushQueueCapacity: MetaAdapter.MappingEntry = mapping("flushQueueCapacity", CnchConfigOptions.flushQueueCapacity)
  lazy val flushMaxRetries: MetaAdapter.MappingEntry = mapping("flushMaxRetries", CnchConfigOptions.flushMaxRetries)
  /**
   * Sits with the flush settings under the key flushMaxRetryBackoff, although both the field and
   * the option are named jdbcMaxRetryBackoff.
   */
  lazy val jdbcMaxRetryBackoff: MetaAdapter.MappingEntry = mapping("flushMaxRetryBackoff", CnchConfigOptions.jdbcMaxRetryBackoff)
  lazy val flushParallelism: MetaAdapter.MappingEntry = mapping("flushParallelism", CnchConfigOptions.flushParallelism)
  final lazy val maxRowsPerSecond: MetaAdapter.MappingEntry = mapping("maxRowsPerSecond", CnchConfigOptions.maxRowsPerSecond)
  lazy val maxPartitionsPerBatch: MetaAdapter.MappingEntry = mapping("maxPartitionsPerBatch", CnchConfigOptions.maxPartitionsPerBatch)
  lazy val enableStagingAreaForWrite: MetaAdapter.MappingEntry = mapping("enableStagingAreaForWrite", CnchConfigOptions.enableStagingAreaForWrite)
  /**
   * The key enableFlushWorkerDirect is bound to the option isFlushWorkerDirect.
   */
  lazy val enableFlushWorkerDirect: MetaAdapter.MappingEntry = mapping("enableFlushWorkerDirect", CnchConfigOptions.isFlushWorkerDirect)

  /**
   * Gateway entries map keys one to one onto CnchConfigOptions fields of the same name and can all
   * be overridden.
   */
  lazy val gatewayRegion: MetaAdapter.MappingEntry = mapping("gatewayRegion", CnchConfigOptions.gatewayRegion)
  lazy val gatewayHost: MetaAdapter.MappingEntry = mapping("gatewayHost", CnchConfigOptions.gatewayHost)
  lazy val gatewayPort: MetaAdapter.MappingEntry = mapping("gatewayPort", CnchConfigOptions.gatewayPort)
  lazy val gatewayWarehouse: MetaAdapter.MappingEntry = mapping("gatewayWarehouse", CnchConfigOptions.gatewayWarehouse)
  lazy val gatewayAccount: MetaAdapter.MappingEntry = mapping("gatewayAccount", CnchConfigOptions.gatewayAccount)
  lazy val gatewayApiToken: MetaAdapter.MappingEntry = mapping("gatewayApiToken", CnchConfigOptions.gatewayApiToken)
  lazy val gatewayServiceToken: MetaAdapter.MappingEntry = mapping("gatewayServiceToken", CnchConfigOptions.gatewayServiceToken)
  lazy val gatewayImpersonatedAccountID: MetaAdapter.MappingEntry = mapping("gatewayImpersonatedAccountID", CnchConfigOptions.gatewayImpersonatedAccountID)
  lazy val gatewayImpersonatedUserID: MetaAdapter.MappingEntry = mapping("gatewayImpersonatedUserID", CnchConfigOptions.gatewayImpersonatedUserID)
  lazy val gatewayImpersonatedUserActiveRole: MetaAdapter.MappingEntry = mapping("gatewayImpersonatedUserActiveRole", CnchConfigOptions.gatewayImpersonatedUserActiveRole)

  lazy val sinkMode: MetaAdapter.MappingEntry = mapping("sinkMode", CnchConfigOptions.sinkMode)
  /**
   * The key enableUpsert is bound to the option isUpsert.
   */
  lazy val enableUpsert: MetaAdapter.MappingEntry = mapping("enableUpsert", CnchConfigOptions.isUpsert)
  lazy val providedUpdateColumns: MetaAdapter.MappingEntry = mapping("providedUpdateColumns", CnchConfigOptions.providedUpdateColumns)
  /**
   * timestampOffset, querySettings and queryIdPrefix are final, unlike the sink-mode and upsert
   * entries above them.
   */
  final lazy val timestampOffset: MetaAdapter.MappingEntry = mapping("timestampOffset", CnchConfigOptions.timestampOffset)
  final lazy val querySettings: MetaAdapter.MappingEntry = mapping("querySettings", CnchConfigOptions.querySettings)
  final lazy val queryIdPrefix: MetaAdapter.MappingEntry = mapping("queryIdPrefix", CnchConfigOptions.queryIdPrefix)

  lazy val sinkDataValidationMode: MetaAdapter.MappingEntry = mapping("sinkDataValidationMode", CnchConfigOptions.sinkDataValidationMode)

  /**
   * Metrics and logging entries mix overridable and final members, so check the modifier before
   * rebinding one in a subclass.
   */
  lazy val metricsUpdateInterval: MetaAdapter.MappingEntry = mapping("metricsUpdateInterval", CnchConfigOptions.metricsUpdateInterval)
  lazy val metricsLogLevel: MetaAdapter.MappingEntry = mapping("metricsLogLevel", CnchConfigOptions.metricsLogLevel)
  /**
   * Here the key is logMetricsWhenIdle and the option is metricsLogWhenIdle. Likewise
   * enableLogInvalidFieldValue, enableQueryLog, enableLogRecordsIn and enableLogRecordsOut below
   * are bound to logInvalidFieldValue, logQueries, logRecordsIn and logRecordsOut.
   */
  final lazy val logMetricsWhenIdle: MetaAdapter.MappingEntry = mapping( "logMetricsWhenIdle", CnchConfigOptions.metricsLogWhenIdle)
  lazy val queryInfoLogLevel: MetaAdapter.MappingEntry = mapping("queryInfoLogLevel", CnchConfigOptions.queryInfoLogLevel)
  lazy val enableLogInvalidFieldValue: MetaAdapter.MappingEntry = mapping("enableLogInvalidFieldValue", CnchConfigOptions.logInvalidFieldValue)
  final lazy val enableQueryLog: MetaAdapter.MappingEntry = mapping("enableQueryLog", CnchConfigOptions.logQueries)
  final lazy val enableLogRecordsIn: MetaAdapter.MappingEntry = mapping("enableLogRecordsIn", CnchConfigOptions.logRecordsIn)
  final lazy val enableLogRecordsOut: MetaAdapter.MappingEntry = mapping("enableLogRecordsOut", CnchConfigOptions.logRecordsOut)
  /**
   * The key waitForCheckpointDrainBuffer is bound to the option isCheckpointDrainBuffer.
   */
  final lazy val waitForCheckpointDrainBuffer: MetaAdapter.MappingEntry = mapping("waitForCheckpointDrainBuffer", CnchConfigOptions.isCheckpointDrainBuffer)
  final lazy val isPartialUpsertIgnoreNull: MetaAdapter.MappingEntry = mapping("isPartialUpsertIgnoreNull", CnchConfigOptions.isPartialUpsertIgnoreNull)

  @transient
  override lazy val propNameAdapter: Map[String, String] = Seq(
    username,
    password,
    jdbcQueryTimeout,
    jdbcCustomSettings,
    jdbcLogLevel,
    enableGatewayConnection,

    database,
    tableName,

    filterCondition,
    scanMaxSplitSize,
    scanStartupMode,
    scanCdcRetries,
    scanShardStride,
    scanBinlogReadTimeout,

    lookupAsyncScaleFactor,
    lookupAsyncBufferCapacity,
    lookupMaxBatchSize,
    lookupMaxBatchInterval,
    lookupBatchStragglerTimeout,
    lookupBatchStrategy,
    lookupCacheMaxRows,
    lookupCacheTtl,
    lookupCacheSkipMissingKey,
    lookupMaxRetries,

    groupByKey,
    groupByExpression,
    groupByNumberOfGroups,

    partitionKey,
    partitionExpression,

    flushInterval,
    flushBatchSize,
    flushQueueCapacity,
    flushMaxRetries,
    jdbcMaxRetryBackoff,
    flushParallelism,

    maxRowsPerSecond,
    maxPartitionsPerBatch,
    enableStagingAreaForWrite,
    enableFlushWorkerDirect,

    gatewayRegion,
    gatewayHost,
    gatewayPort,
    gatewayWarehouse,
    gatewayAccount,
    gatewayApiToken,
    gatewayServiceToken,
    gatewayImpersonatedAccountID,
    gatewayImpersonatedUserID,
    gatewayImpersonatedUserActiveRole,

    sinkMode,
    enableUpsert,
    providedUpdateColumns,

    timestampOffset,
    querySettings,
    queryIdPrefix,

    sinkDataValidationMode,

    metricsUpdateInterval,
    metricsLogLevel,
    logMetricsWhenIdle,

    queryInfoLogLevel,
    enableLogInvalidFieldValue,

    enableQueryLog,
    enableLogRecordsIn,
    enableLogRecordsOut,

    waitForCheckpointDrainBuffer,
    isPartialUpsertIgnoreNull,
  ).map(_.fromExternalToInternal()).toMap

}
