/*
 * Declares the ByteHouse CDW settings: a trait of resolved values that a connector config mixes
 * in, and a matching set of Flink ConfigOption keys that read them from table options. The
 * log-level default sits in its own trait and companion object so the option declaration can
 * import it. The staging-area write flag defaults to None in the config trait.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.commons.LoggingUtils._
import com.bytedance.bytehouse.flink.configuration.ConfigOptionUtils._
import com.bytedance.bytehouse.flink.configuration.ConfigOptionsLike
import org.apache.flink.configuration.ConfigOption
import org.apache.logging.log4j.Level

trait BytehouseConfigDefaults {

	final val DefaultQueryInfoLogLevel: String = Level.DEBUG.name()

}

object BytehouseConfigDefaults extends BytehouseConfigDefaults

trait BytehouseCdwConfig {

	// write
	val enableStagingAreaForWrite: Option[Boolean] = None

	// logging
	val queryInfoLogLevel: String

	/**
	 * Converted from the level name on first access rather than at construction, then cached for
	 * later reads.
	 */
	lazy val typedQueryInfoLogLevel: Level = logLevelForName(queryInfoLogLevel)

}

trait BytehouseConfigOptions extends ConfigOptionsLike {

	import BytehouseConfigDefaults._

	val enableStagingAreaForWrite: ConfigOption[Boolean] = booleanOption(
		"bytehouse.enable-stagingarea-for-write",
		descriptionOpt = Some("If turned on, will skip deduplication step for ByteHouse Unique Key Table")
	)

	val queryInfoLogLevel: ConfigOption[String] = stringOption(
		"bytehouse.query.log-level",
		Some(DefaultQueryInfoLogLevel),
		Some("the log level for logging query information (e.g., query ID)")
	)

}
