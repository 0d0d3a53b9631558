/*
 * Declares the CNCH source configuration, its defaults and its options by mixing in the shared
 * ClickHouse source traits, adding no members of their own.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.flink.connector.clickhouse._
import com.bytedance.bytehouse.flink.configuration.ConfigOptionsLike

trait CnchSourceConfigDefaults extends ClickHouseSourceConfigCommonDefaults

object CnchSourceConfigDefaults extends CnchSourceConfigDefaults

trait CnchSourceConfig extends ClickHouseSourceConfigLike

trait CnchSourceConfigOptions extends ConfigOptionsLike with ClickHouseSourceConfigCommonOptions
