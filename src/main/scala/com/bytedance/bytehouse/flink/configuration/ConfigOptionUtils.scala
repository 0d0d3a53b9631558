/*
 * Builds Flink ConfigOptions for a key with an optional default and an optional description.
 * Without a default, the option has no default value. Without a description, the option is left as
 * the builder made it. The boolean, int and long variants take Scala types and convert at the
 * boundary.
 */
package com.bytedance.bytehouse.flink.configuration

import java.time.Duration

import org.apache.flink.configuration.ConfigOptions.TypedConfigOptionBuilder
import org.apache.flink.configuration.{ConfigOption, ConfigOptions}

object ConfigOptionUtils {

  private def option[T](builder: TypedConfigOptionBuilder[T], default: Option[T], description: Option[String]): ConfigOption[T] = {
    // fold chooses noDefaultValue or defaultValue, and either one turns the typed builder into a
    // ConfigOption.
    val option = default.fold(builder.noDefaultValue())(builder.defaultValue)
    description.fold(option)(option.withDescription)
  }

  def booleanOption(key: String, default: Option[Boolean] = None, descriptionOpt: Option[String] = None): ConfigOption[Boolean] =
    // Flink types this option over java.lang.Boolean, so the default is boxed and the result is
    // cast to the Scala type. intOption and longOption do the same.
    option(ConfigOptions.key(key).booleanType(), default.map(Boolean.box), descriptionOpt).asInstanceOf[ConfigOption[Boolean]]

  def intOption(key: String, default: Option[Int] = None, descriptionOpt: Option[String] = None): ConfigOption[Int] =
    option(ConfigOptions.key(key).intType(), default.map(Int.box), descriptionOpt).asInstanceOf[ConfigOption[Int]]

  def longOption(key: String, default: Option[Long] = None, descriptionOpt: Option[String] = None): ConfigOption[Long] =
    option(ConfigOptions.key(key).longType(), default.map(Long.box), descriptionOpt).asInstanceOf[ConfigOption[Long]]

  def stringOption(key: String, default: Option[String] = None, description: Option[String] = None): ConfigOption[String] =
    option(ConfigOptions.key(key).stringType(), default, description)

  def durationOption(key: String, default: Option[Duration] = None, descriptionOpt: Option[String] = None): ConfigOption[Duration] =
    option(ConfigOptions.key(key).durationType(), default, descriptionOpt)

}
