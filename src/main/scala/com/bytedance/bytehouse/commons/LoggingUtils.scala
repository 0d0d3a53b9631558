/*
 * Maps a level name to a log4j Level, and logs environment variables at an implicit level,
 * printing <unset> for missing ones.
 */
package com.bytedance.bytehouse.commons

import org.apache.logging.log4j.{Level, Logger}

object LoggingUtils {

  def logLevelForName(name: String): Level = Level.valueOf(name.trim)

  implicit class LoggerOps(val log: Logger) extends AnyVal {

    def env(names: String*)(implicit level: Level): Unit = names.foreach { name =>
      log.log(level, s"Environment $name=${Option(System.getenv(name)).getOrElse("<unset>")}")
    }
  }

}
