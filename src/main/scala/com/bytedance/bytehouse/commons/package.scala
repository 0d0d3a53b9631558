/*
 * Adds conversions between Java and Scala durations through nanoseconds, a blank check that
 * accepts null, and SQL single-quoting.
 */
package com.bytedance.bytehouse

import java.util.concurrent.TimeUnit

import scala.concurrent.duration.{Duration, FiniteDuration}

package object commons {

  implicit class JavaDurationOps(val duration: java.time.Duration) extends AnyVal {
    def asScala: FiniteDuration = FiniteDuration(duration.toNanos, TimeUnit.NANOSECONDS)
  }

  implicit class ScalaDurationOps(val duration: Duration) extends AnyVal {
    def asJava: java.time.Duration = java.time.Duration.ofNanos(duration.toNanos)
  }

  implicit class StringOps(val str: String) extends AnyVal {

    def nonBlank: Boolean = str != null && str.trim.nonEmpty

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled.
     * For example, it's becomes 'it\'s'.
     */
    def singleQuoted: String = s"'${str.replace("\\", "\\\\").replace("'", "\\'")}'"
  }

}
