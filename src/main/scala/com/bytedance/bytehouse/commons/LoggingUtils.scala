package com.bytedance.bytehouse.commons

import org.apache.logging.log4j.Level

object LoggingUtils {

  /**
   * Unknown names throw IllegalArgumentException rather than falling back to a default level.
   */
  def logLevelForName(name: String): Level = Level.valueOf(name.trim)

}
