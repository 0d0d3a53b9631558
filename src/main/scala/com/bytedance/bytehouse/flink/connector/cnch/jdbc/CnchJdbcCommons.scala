/*
 * Gives mixing classes a lazily created logger and logs CnchJdbc's server address, Kubernetes
 * service and warehouse settings when each instance is built.
 */
package com.bytedance.bytehouse.flink.connector.cnch.jdbc

import com.bytedance.bytehouse.commons.LoggingUtils.LoggerOps
import org.apache.logging.log4j.{Level, LogManager}

trait CnchJdbcCommons {
  @transient
  private lazy val log = LogManager.getLogger(getClass)

  protected implicit val logLevel: Level

  // Logs the relevant environment settings
  log.env(
    CnchJdbc.envServerAddress,
    CnchJdbc.envServerK8sServiceName,
    CnchJdbc.envWorkerVirtualWarehouse)
}
