/*
 * Defines State, which pairs a delete flag with an array of values.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

object ClickHouseCheckpointing {

  final case class State[A](isDelete: Boolean, values: Array[AnyRef])

}
