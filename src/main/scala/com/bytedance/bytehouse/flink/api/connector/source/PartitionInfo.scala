/*
 * Holds a partition's id, record count and starting offset. endOffset adds the offset and count:
 * for example, offset 5 plus 10 records gives 15.
 */
package com.bytedance.bytehouse.flink.api.connector.source

final case class PartitionInfo[T](id: T, totalRecords: Long, initOffset: Long = 0L) {

  @transient lazy val endOffset: Long = initOffset + totalRecords
}
