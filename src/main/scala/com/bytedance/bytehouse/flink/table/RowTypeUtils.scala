/*
 * Gives the row type of a schema's physical columns, leaving out computed and metadata columns.
 */
package com.bytedance.bytehouse.flink.table

import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.types.logical.RowType

object RowTypeUtils {

  def rowTypeOf(schema: ResolvedSchema): RowType = schema.toPhysicalRowDataType.getLogicalType.asInstanceOf[RowType]

}
