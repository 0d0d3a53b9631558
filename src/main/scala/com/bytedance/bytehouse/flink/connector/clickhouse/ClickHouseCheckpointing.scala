package com.bytedance.bytehouse.flink.connector.clickhouse

object ClickHouseCheckpointing {

  /**
   * A write of a record of type A not yet flushed at a checkpoint: the values its statement binds.
   */
  final case class State[A](isDelete: Boolean, values: Array[AnyRef])

}
