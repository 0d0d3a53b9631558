/*
 * Holds one shared string constant, the committed status value.
 */
package com.bytedance.bytehouse.clickhouse

object ClickHouseSqlConstants {

  final val labelStatusCommitted = "Committed"

}
