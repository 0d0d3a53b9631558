package com.bytedance.bytehouse.clickhouse

object ClickHouseSqlConstants {

  /**
   * The status of an insert label whose transaction has committed.
   */
  final val labelStatusCommitted = "Committed"

}
