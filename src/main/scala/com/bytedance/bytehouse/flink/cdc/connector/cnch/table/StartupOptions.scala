/*
 * A closed set of source startup modes, each with a lower-case name.
 */
package com.bytedance.bytehouse.flink.cdc.connector.cnch.table

sealed abstract class StartupOptions(val name: String) extends Serializable

object StartupOptions {

  case object Initial extends StartupOptions("initial")
  case object Latest extends StartupOptions("latest")
  case object Earliest extends StartupOptions("earliest")

  /**
   * Matching ignores case and surrounding spaces. For example, " Latest " gives Latest, and an
   * unknown name throws IllegalArgumentException.
   */
  def of(name: String): StartupOptions = Seq(Initial, Latest, Earliest).find(_.name.equalsIgnoreCase(name.trim))
    .getOrElse(throw new IllegalArgumentException(s"Unknown startup mode: $name"))
}
