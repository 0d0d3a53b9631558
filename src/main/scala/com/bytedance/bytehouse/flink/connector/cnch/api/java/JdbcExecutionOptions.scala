package com.bytedance.bytehouse.flink.connector.cnch.api.java

import com.bytedance.bytehouse.commons.JavaDurationOps
import com.bytedance.bytehouse.flink.connector.cnch.CnchConfig

/**
 * How a user's statement is executed: in batches of batchSize rows, at least every batchInterval,
 * retried up to maxRetries times. Unset values keep the config's.
 */
final case class JdbcExecutionOptions(
    batchSize: Option[Int] = None,
    batchInterval: Option[java.time.Duration] = None,
    maxRetries: Option[Int] = None) {

  def patch(config: CnchConfig): CnchConfig = config.copy(
    flushBatchSize = batchSize.getOrElse(config.flushBatchSize),
    flushInterval = batchInterval.map(_.asScala).getOrElse(config.flushInterval),
    flushMaxRetries = maxRetries.getOrElse(config.flushMaxRetries))
}
