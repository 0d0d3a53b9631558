/*
 * Checks that CnchRowDataDisassembler turns one Flink row into one string per field. Booleans
 * become "1" and "0", and a DATE of day count 1 becomes "1970-01-02". A timestamp is shown with a
 * space instead of 'T' and with its seconds. Arrays and maps are written with single-quoted
 * strings inside brackets and braces.
 */
package com.bytedance.bytehouse.flink.connector.cnch.api

import _root_.java.time.LocalDateTime
import _root_.java.util.Collections

import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.data.{GenericArrayData, GenericMapData, GenericRowData, StringData, TimestampData}
import org.apache.flink.table.types.logical.RowType
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Test

class CnchRowDataDisassemblerTest {

  @Test
  def writesClickHouseTextForms(): Unit = {
    val rowType = DataTypes.ROW(
      DataTypes.FIELD("id", DataTypes.INT()),
      DataTypes.FIELD("name", DataTypes.STRING()),
      DataTypes.FIELD("active", DataTypes.BOOLEAN()),
      DataTypes.FIELD("deleted", DataTypes.BOOLEAN()),
      DataTypes.FIELD("day", DataTypes.DATE()),
      DataTypes.FIELD("at", DataTypes.TIMESTAMP(3)),
      DataTypes.FIELD("tags", DataTypes.ARRAY(DataTypes.STRING())),
      DataTypes.FIELD("counts", DataTypes.MAP(DataTypes.STRING(), DataTypes.INT()))).getLogicalType.asInstanceOf[RowType]
    val row = GenericRowData.of(Int.box(7), StringData.fromString("a"), Boolean.box(true), Boolean.box(false), Int.box(1),
      TimestampData.fromLocalDateTime(LocalDateTime.of(2024, 3, 1, 10, 15)),
      new GenericArrayData(Array[AnyRef](StringData.fromString("a"), StringData.fromString("b"))),
      new GenericMapData(Collections.singletonMap(StringData.fromString("k"), Int.box(1))))
    assertArrayEquals(
      Array[AnyRef]("7", "a", "1", "0", "1970-01-02", "2024-03-01 10:15:00", "['a','b']", "{'k':1}"),
      new CnchRowDataDisassembler(rowType).disassemble(row).toArray[AnyRef])
  }
}
