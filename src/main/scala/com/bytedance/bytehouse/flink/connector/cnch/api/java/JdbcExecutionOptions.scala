/*
 * Overlays optional batch size, batch interval and retry count on a CnchConfig: each given value
 * replaces the flush setting, and None keeps the config's value.
 */
package com.bytedance.bytehouse.flink.connector.cnch.api.java

import com.bytedance.bytehouse.commons.JavaDurationOps
import com.bytedance.bytehouse.flink.connector.cnch.CnchConfig

final case class JdbcExecutionOptions(
    batchSize: Option[Int] = None,
    batchInterval: Option[java.time.Duration] = None,
    maxRetries: Option[Int] = None) {

  def patch(config: CnchConfig): CnchConfig = config.copy(
    flushBatchSize = batchSize.getOrElse(config.flushBatchSize),
    flushInterval = batchInterval.map(_.asScala).getOrElse(config.flushInterval),
    flushMaxRetries = maxRetries.getOrElse(config.flushMaxRetries))
}
