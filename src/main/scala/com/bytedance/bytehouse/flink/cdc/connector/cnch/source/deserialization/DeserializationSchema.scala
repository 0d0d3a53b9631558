/*
 * Turns one JDBC row, with a given row kind and row type, into a record, and reports the Flink
 * type of those records.
 */
package com.bytedance.bytehouse.flink.cdc.connector.cnch.source.deserialization

import java.sql.ResultSet

import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.table.types.logical.RowType
import org.apache.flink.types.RowKind

trait DeserializationSchema[T] extends Serializable {

  def getProducedType(rowType: RowType): TypeInformation[T]

  def deserialize(kind: RowKind, row: ResultSet, rowType: RowType): T
}
