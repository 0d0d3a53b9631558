/*
 * Three validation modes: None turns validation off, Log turns it on without throwing, and Throw
 * turns it on and throws on invalid data.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

sealed abstract class SinkDataValidationMode(val name: String) extends Serializable {
  def isEnabled: Boolean = this != SinkDataValidationMode.None

  def throwExceptionUponInvalid: Boolean = this == SinkDataValidationMode.Throw
}

object SinkDataValidationMode {

  case object None extends SinkDataValidationMode("none")

  case object Log extends SinkDataValidationMode("log")

  case object Throw extends SinkDataValidationMode("throw")

  /**
   * Matching trims the name and ignores case, so " LOG " gives Log; any other name throws.
   */
  def parse(name: String): SinkDataValidationMode = Seq(None, Log, Throw)
    .find(_.name.equalsIgnoreCase(name.trim))
    .getOrElse(throw new IllegalArgumentException(s"Unknown sink data validation mode: $name"))

}
