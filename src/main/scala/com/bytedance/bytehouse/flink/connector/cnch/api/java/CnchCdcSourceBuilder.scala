/*
 * Builds CnchCdcSource instances through an immutable fluent builder: each with-method checks its
 * argument, derives a new CnchConfig with config.copy and returns a fresh builder through one of
 * the two abstract copy methods, leaving the receiver unchanged. CdcSource is the one concrete
 * builder. Its secondary constructor seeds it with a config holding database, table name and
 * binlog enabled, a shared RowDataDeserializationSchema and an empty column list. build() hands
 * the accumulated columns, config and deserialization schema to CnchCdcSource. Calls chain in any
 * order, and a later call to the same setter overrides an earlier one.
 */
package com.bytedance.bytehouse.flink.connector.cnch.api.java

import scala.collection.JavaConverters._
import scala.concurrent.duration.Duration
import com.bytedance.bytehouse.commons.JavaDurationOps
import com.bytedance.bytehouse.commons.Preconditions.{checkArgument, checkNonBlank}
import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import shaded.bytehouse.com.google.common.base.Preconditions.{checkNotNull => checkNotNullGuava}
import com.bytedance.bytehouse.commons.Builder0
import com.bytedance.bytehouse.flink.cdc.connector.cnch.source.CnchCdcSource
import com.bytedance.bytehouse.flink.cdc.connector.cnch.source.deserialization.{DeserializationSchema, RowDataDeserializationSchema}
import com.bytedance.bytehouse.flink.cdc.connector.cnch.table.StartupOptions
import com.bytedance.bytehouse.flink.connector.cnch.CnchConfig

import java.time.{Duration => JavaDuration}

/**
 * Sealed, so every implementation lives in this file; all setters are final, leaving
 * implementations to supply only the two copy methods and build.
 */
sealed trait CnchCdcSourceBuilderLike[IN] extends Builder0[CnchCdcSource[IN]] {
  protected val deserializationSchema: DeserializationSchema[IN]
  protected val config: CnchConfig

  /**
   * Implementations return a new builder with the given schema and config while keeping their
   * current columns.
   */
  protected def copy(deserializationSchema: DeserializationSchema[IN],
                     newConfig: CnchConfig): CnchCdcSourceBuilderLike[IN]

  /**
   * Counterpart that replaces the columns and config but keeps the current deserialization schema.
   */
  protected def copy(columns: java.util.List[Column], newConfig: CnchConfig): CnchCdcSourceBuilderLike[IN]

  /**
   * Returns the accumulated config without constructing a source.
   */
  final def buildConfig(): CnchConfig = config

  final def withDeserializationSchema(deserializationSchema: DeserializationSchema[IN]): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, config)

  /**
   * Only the column list changes; the config passes through untouched.
   */
  final def withSchema(columns: java.util.List[Column]): CnchCdcSourceBuilderLike[IN] =
    copy(columns, newConfig = config)

  /**
   * Both values must be non-blank, otherwise checkNonBlank throws before any copy is made;
   * accepted values are stored wrapped in Some.
   */
  final def withAccount(username: String, password: String): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, config.copy(
      username = Some(checkNonBlank(username)),
      password = Some(checkNonBlank(password))
    ))

  /**
   * Host is wrapped in Some while the port is stored as a plain Int; any previously set region is
   * kept.
   */
  final def withGatewayConnection(host: String, port: Int): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, config.copy(
      gatewayHost = Some(checkNonBlank(host)),
      gatewayPort = checkNotNullGuava(port))
    )

  final def withGatewayConnection(region: String): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, config.copy(
      gatewayRegion = Some(checkNonBlank(region)))
    )

  /**
   * Starts from the config of an intermediate builder that already carries the region, then adds
   * host and port, so one returned builder holds all three; the intermediate builder is discarded.
   */
  final def withGatewayConnection(region: String, host: String, port: Int): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, withGatewayConnection(region).config.copy(
      gatewayHost = Some(checkNonBlank(host)),
      gatewayPort = checkNotNullGuava(port))
    )

  final def withGatewayApiToken(apiToken: String): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, config.copy(
      gatewayApiToken = Some(checkNonBlank(apiToken)))
    )

  final def withGatewayAccount(accountId: String): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, config.copy(
      gatewayAccount = Some(checkNonBlank(accountId)))
    )

  /**
   * Chains two builders, so a blank account id, username or password throws and nothing is
   * returned.
   */
  final def withGatewayAccount(accountId: String, username: String, password: String): CnchCdcSourceBuilderLike[IN] = {
    this.withGatewayAccount(accountId).withAccount(username, password)
  }

  final def withGatewayVirtualWarehouse(vwList: String): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, config.copy(
      gatewayWarehouse = Some(checkNonBlank(vwList)))
    )

  final def withMetricsUpdateInterval(updateInterval: JavaDuration): CnchCdcSourceBuilderLike[IN] = {
    // Converts to a Scala Duration and passes it through checkArgument, which throws unless the
    // predicate isFinite holds.
    val interval = checkArgument(updateInterval.asScala, (d: Duration) => d.isFinite)
    copy(deserializationSchema, config.copy(metricsUpdateInterval = interval))
  }

  final def withMetricsUpdateIntervalMillis(intervalMillis: Long): CnchCdcSourceBuilderLike[IN] = {
    // Example: 5000 becomes Duration.ofMillis(5000), stored as a five-second interval.
    this.withMetricsUpdateInterval(java.time.Duration.ofMillis(checkNotNullGuava(intervalMillis)))
  }

  final def withMetricsLogLevel(level: String): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, config.copy(
      metricsLogLevel = checkNonBlank(level))
    )

  final def withLogMetricsWhenIdle(willLog: Boolean): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, config.copy(logMetricsWhenIdle = willLog))

  final def withQueryInfoLogLevel(level: String): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, config.copy(
      queryInfoLogLevel = checkNonBlank(level))
    )

  /**
   * Only ever sets logQueries to true.
   */
  final def enableLogQueries(): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, config.copy(logQueries = true))

  final def withBinlog(enabled: Boolean): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, config.copy(binlog = enabled))

  final def withCdcMode(enabled: Boolean): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, config.copy(cdcMode = enabled))

  final def withScanSplitSize(batchSize: Int): CnchCdcSourceBuilderLike[IN] =
    // Example: 0 or -1 fails the _ > 0 check and throws; 1 and above are stored.
    copy(deserializationSchema, config.copy(
      scanSplitSize = checkArgument(batchSize, _ > 0))
    )

  final def withScanRetries(maxRetries: Int): CnchCdcSourceBuilderLike[IN] =
    // Stored as given, with no range check.
    copy(deserializationSchema, config.copy(scanRetries = maxRetries))

  final def withStartupMode(startupMode: String): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, config.copy(
      startupMode = Option(checkNonBlank(startupMode))
    ))

  final def withBsnSplit(enabled: Boolean): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, config.copy(
      bsnSplit = enabled)
    )

  final def withShardSplit(enabled: Boolean): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, config.copy(
      shardSplit = enabled)
    )

  final def withScanSplitWithMetafile(enabled: Boolean): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, config.copy(
      scanSplitWithMetafile = enabled)
    )

  final def withScanShardStride(stride: Int): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, config.copy(
      scanShardStride = stride)
    )

  final def withScanBinlogReadTimeout(timeout: Int): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, config.copy(
      scanBinlogReadTimeout = timeout)
    )

  /**
   * Null is rejected by checkNotNull; a non-null value is stored in Some.
   */
  final def withStartupModeOption(startupMode: StartupOptions): CnchCdcSourceBuilderLike[IN] =
    copy(deserializationSchema, config.copy(
      startupModeOption = Option(checkNotNullGuava(startupMode)))
    )
}

object CnchCdcSourceBuilder {
  /**
   * Starting config: database and table must be non-blank, binlog is on, and every other field
   * keeps the CnchConfig defaults.
   */
  private def baseCnchConfig(database: String, tableName: String): CnchConfig = {
    CnchConfig(
      database = checkNonBlank(database),
      tableName = checkNonBlank(tableName),
      binlog = true
    )
  }

  /**
   * Shared by every builder made through the two-argument constructor.
   */
  private val dummyDeserializationSchema: RowDataDeserializationSchema = new RowDataDeserializationSchema()

  /**
   * Public empty schema whose column list seeds new builders.
   */
  final val dummyTableSchema: ResolvedSchema = ResolvedSchema.of(List.empty[Column].asJava)

  final class CdcSource[IN](
     override protected val deserializationSchema: DeserializationSchema[IN],
     override protected val config: CnchConfig,
     protected val columns: java.util.List[Column])
    extends CnchCdcSourceBuilderLike[IN] {

    /**
     * The cast is unchecked under erasure, so it never fails here; withDeserializationSchema
     * replaces the default for element types other than the one it produces.
     */
    def this(database: String, tableName: String) {
      this(dummyDeserializationSchema.asInstanceOf[DeserializationSchema[IN]],
        baseCnchConfig(database, tableName), dummyTableSchema.getColumns())
    }

    override protected def copy(deserializationSchema: DeserializationSchema[IN],
                                newConfig: CnchConfig): CdcSource[IN] = {
      // Carries the existing columns over to the new builder.
      new CdcSource(deserializationSchema, newConfig, this.columns)
    }

    /**
     * Passes the state through unchanged; no further validation runs here.
     */
    override def build(): CnchCdcSource[IN] = {
      new CnchCdcSource(
        columns,
        config,
        deserializationSchema
      )
    }

    /**
     * Carries the existing deserialization schema over to the new builder.
     */
    override protected def copy(columns: java.util.List[Column], newConfig: CnchConfig): CdcSource[IN] = {
      new CdcSource(this.deserializationSchema, newConfig, columns)
    }
  }
}
