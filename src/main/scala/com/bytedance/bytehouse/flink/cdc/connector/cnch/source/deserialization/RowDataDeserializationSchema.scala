/*
 * Builds Flink RowData from a JDBC row, typed by the internal type info of the row type.
 */
package com.bytedance.bytehouse.flink.cdc.connector.cnch.source.deserialization

import java.sql.ResultSet

import scala.collection.JavaConverters._

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.table.util.ResultSetRowDataConstructor
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.table.data.RowData
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo
import org.apache.flink.table.types.logical.RowType
import org.apache.flink.types.RowKind

class RowDataDeserializationSchema extends DeserializationSchema[RowData] {

  override def getProducedType(rowType: RowType): TypeInformation[RowData] = InternalTypeInfo.of(rowType)

  override def deserialize(kind: RowKind, row: ResultSet, rowType: RowType): RowData =
    // A new constructor is made from the row type's field types on each call. tap sets the given
    // row kind on the constructed row before it is returned.
    new ResultSetRowDataConstructor(rowType.getChildren.asScala.toArray).construct(row).tap(_.setRowKind(kind))
}
