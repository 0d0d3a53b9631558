/*
 * Adapts the shared row disassembler for the CNCH connector, changing only how boolean fields are
 * turned into text.
 */
package com.bytedance.bytehouse.flink.connector.cnch.api

import org.apache.flink.table.types.logical.RowType

import com.bytedance.bytehouse.flink.table.data.RowDataDisassembler

class CnchRowDataDisassembler(rowType: RowType) extends RowDataDisassembler(rowType) {
  /**
   * Booleans are written as 1 or 0, not true/false.
   */
  override protected def stringifyBooleanValue(isTrue: Boolean): String =
    if (isTrue) "1" else "0"
}
