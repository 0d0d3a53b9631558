package com.bytedance.bytehouse.flink.connector.cnch.api

import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.data.{GenericRowData, StringData}
import org.apache.flink.table.types.logical.RowType
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Test

class CnchRowDataDisassemblerTest {

  @Test
  def writesBooleansAsOneAndZero(): Unit = {
    val rowType = DataTypes.ROW(
      DataTypes.FIELD("id", DataTypes.INT()),
      DataTypes.FIELD("name", DataTypes.STRING()),
      DataTypes.FIELD("active", DataTypes.BOOLEAN()),
      DataTypes.FIELD("deleted", DataTypes.BOOLEAN()),
      DataTypes.FIELD("day", DataTypes.DATE())).getLogicalType.asInstanceOf[RowType]
    val row = GenericRowData.of(Int.box(7), StringData.fromString("a"), Boolean.box(true), Boolean.box(false), Int.box(1))
    assertArrayEquals(
      Array[AnyRef]("7", "a", "1", "0", "1970-01-02"),
      new CnchRowDataDisassembler(rowType).disassemble(row).toArray[AnyRef])
  }
}
