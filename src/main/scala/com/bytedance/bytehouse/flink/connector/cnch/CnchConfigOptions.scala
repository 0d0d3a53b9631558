/*
 * Declares the CNCH connector's Flink table options as typed ConfigOptions. They are built by the
 * stringOption, intOption, durationOption, booleanOption and longOption helpers, and carry a
 * default only where a Some(...) or default value is passed. Gateway keys are built by
 * GatewayConfig.optionKey, and their region and port defaults come from GatewayConfigDefaults. The
 * object also mixes in BytehouseConfigOptions and CnchSourceConfigOptions. CnchTableFactory
 * requires database and table and declares every other entry of its options set as optional.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import java.time.Duration

import com.bytedance.bytehouse.flink.configuration.ConfigOptionUtils._
import com.bytedance.bytehouse.flink.connector.clickhouse.SinkDataValidationMode
import org.apache.flink.configuration.ConfigOption

object CnchConfigOptions extends BytehouseConfigOptions with CnchSourceConfigOptions {

  import GatewayConfig.optionKey
  import GatewayConfigDefaults._

  val username: ConfigOption[String] = stringOption("username")
  val password: ConfigOption[String] = stringOption("password")
  val jdbcQueryTimeout: ConfigOption[Duration] = durationOption("jdbc.query-timeout", Some(Duration.ofSeconds(60)))
  val jdbcCustomSettings: ConfigOption[String] = stringOption("jdbc.custom-settings")
  val jdbcLogLevel: ConfigOption[String] = stringOption("jdbc.log-level", Some("DEBUG"))
  /**
   * No default is passed, so the option can be left unset; CnchJdbc.Config.by connects to a server
   * named in the environment only when the config's isJdbcThroughGateway is empty.
   */
  val isJdbcThroughGateway: ConfigOption[Boolean] = booleanOption(optionKey("enabled"))

  val database: ConfigOption[String] = stringOption("database")
  /**
   * The key is "table-name", not "table"; with database it is one of the two options
   * CnchTableFactory requires.
   */
  val table: ConfigOption[String] = stringOption("table-name")

  val scanStartupMode: ConfigOption[String] = stringOption("scan.startup.mode")
  val scanCdcRetries: ConfigOption[Int] = intOption("scan.cdc.retries", Some(3))
  val scanShardStride: ConfigOption[Int] = intOption("scan.shard-stride", Some(1))
  val scanBinlogReadTimeout: ConfigOption[Int] = intOption("scan.binlog.read-timeout", Some(1000))

  val groupByKey: ConfigOption[String] = stringOption("sink.group-by.key")
  val groupByExpression: ConfigOption[String] = stringOption("sink.group-by.expression")
  val groupByNumberOfGroups: ConfigOption[Int] = intOption("sink.group-by.number-of-groups")
  val partitionKey: ConfigOption[String] = stringOption("sink.partition.key")
  val partitionExpression: ConfigOption[String] = stringOption("sink.partition.expression")

  /**
   * The sink format reads CnchConfig values of these names: flushInterval paces its background
   * flush timer, flushBatchSize triggers a flush from write, flushMaxRetries bounds retries of a
   * failed batch, and jdbcMaxRetryBackoff caps the sleep between them.
   */
  val flushInterval: ConfigOption[Duration] = durationOption("sink.buffer-flush.interval", Some(Duration.ofSeconds(1)))
  val flushBatchSize: ConfigOption[Int] = intOption("sink.buffer-flush.max-rows", Some(10000))
  val flushQueueCapacity: ConfigOption[Int] = intOption("sink.buffer-flush.queue-capacity", Some(100000))
  val flushMaxRetries: ConfigOption[Int] = intOption("sink.max-retries", Some(3))
  val jdbcMaxRetryBackoff: ConfigOption[Duration] = durationOption("sink.max-retry-backoff", Some(Duration.ofSeconds(10)))
  val flushParallelism: ConfigOption[Int] = intOption("sink.parallelism")
  val maxRowsPerSecond: ConfigOption[Long] = longOption("sink.max-rows-per-second")
  val maxPartitionsPerBatch: ConfigOption[Int] = intOption("sink.max-partitions-per-batch")
  /**
   * CnchSinkConfig maps true to a WorkerDirect connection with no assign hint and false, the
   * default, to CnchDirect.
   */
  val isFlushWorkerDirect: ConfigOption[Boolean] = booleanOption("sink.flush.worker-direct", Some(false))
  val sinkMode: ConfigOption[String] = stringOption("sink.mode")
  val isUpsert: ConfigOption[Boolean] = booleanOption("sink.enable-upsert", Some(false))
  val providedUpdateColumns: ConfigOption[String] = stringOption("sink.update-columns")
  /**
   * The default is the name string of SinkDataValidationMode.None, so the option holds a mode name
   * that the config resolves later, not the mode itself.
   */
  val sinkDataValidationMode: ConfigOption[String] = stringOption("sink.data-validation-mode", Some(SinkDataValidationMode.None.name))
  /**
   * With the default true, a checkpoint flushes all buffered rows; with false, buffered rows are
   * written into checkpoint state instead and re-queued on restore.
   */
  val isCheckpointDrainBuffer: ConfigOption[Boolean] = booleanOption("sink.checkpoint.drain-buffer", Some(true))
  val isPartialUpsertIgnoreNull: ConfigOption[Boolean] = booleanOption("sink.partial-upsert.ignore-null", Some(false))

  /**
   * DefaultGatewayRegion is passed as is, not wrapped in Some like the other defaults here.
   */
  val gatewayRegion: ConfigOption[String] = stringOption(optionKey("region"), DefaultGatewayRegion)
  val gatewayHost: ConfigOption[String] = stringOption(optionKey("host"))
  val gatewayPort: ConfigOption[Int] = intOption(optionKey("port"), Some(DefaultGatewayPort))
  val gatewayWarehouse: ConfigOption[String] = stringOption(optionKey("virtual-warehouse"))
  val gatewayAccount: ConfigOption[String] = stringOption(optionKey("account"))
  /**
   * CnchJdbc.Config.by sends these two tokens to the driver under the keys api_key and
   * service_token.
   */
  val gatewayApiToken: ConfigOption[String] = stringOption(optionKey("api-token"))
  val gatewayServiceToken: ConfigOption[String] = stringOption(optionKey("service-token"))
  val gatewayImpersonatedAccountID: ConfigOption[String] = stringOption(optionKey("impersonated-account-id"))
  val gatewayImpersonatedUserID: ConfigOption[String] = stringOption(optionKey("impersonated-user-id"))
  val gatewayImpersonatedUserActiveRole: ConfigOption[String] = stringOption(optionKey("impersonated-user-active-role"))

  /**
   * Kept as a string here; the sink uses the config's resolved offset to place timestamps without
   * a time zone.
   */
  val timestampOffset: ConfigOption[String] = stringOption("timestamp-offset")
  val querySettings: ConfigOption[String] = stringOption("bytehouse.query.settings")
  val queryIdPrefix: ConfigOption[String] = stringOption("bytehouse.query.id-prefix")

  val metricsUpdateInterval: ConfigOption[Duration] = durationOption("metrics.update-interval", Some(Duration.ofSeconds(10)))
  val metricsLogLevel: ConfigOption[String] = stringOption("metrics.log-level", Some("INFO"))
  val metricsLogWhenIdle: ConfigOption[Boolean] = booleanOption("metrics.log-when-idle", Some(false))
  val logInvalidFieldValue: ConfigOption[Boolean] = booleanOption("log.invalid-field-value", Some(false))
  val logQueries: ConfigOption[Boolean] = booleanOption("log.queries", Some(false))
  val logRecordsIn: ConfigOption[Boolean] = booleanOption("log.records-in", Some(false))
  val logRecordsOut: ConfigOption[Boolean] = booleanOption("log.records-out", Some(false))

}
