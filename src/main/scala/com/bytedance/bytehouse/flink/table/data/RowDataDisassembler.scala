package com.bytedance.bytehouse.flink.table.data

import java.time.LocalDate

import scala.collection.JavaConverters._

import org.apache.flink.table.data.{DecimalData, RowData, TimestampData}
import org.apache.flink.table.types.logical.{LogicalTypeRoot, RowType}

/**
 * Splits a RowData into the string form of each field; a null field gives null.
 */
class RowDataDisassembler(rowType: RowType) extends Serializable {

  private val fieldGetters: Array[RowData.FieldGetter] = rowType.getChildren.asScala.zipWithIndex.map {
    case (fieldType, index) => RowData.createFieldGetter(fieldType, index)
  }.toArray

  private val fieldRoots: Array[LogicalTypeRoot] = rowType.getChildren.asScala.map(_.getTypeRoot).toArray

  def disassemble(row: RowData): Array[String] = fieldGetters.indices.map { index =>
    Option(fieldGetters(index).getFieldOrNull(row)).map(stringify(fieldRoots(index), _)).orNull
  }.toArray

  protected def stringifyBooleanValue(isTrue: Boolean): String = isTrue.toString

  private def stringify(root: LogicalTypeRoot, value: Any): String = (root, value) match {
    case (LogicalTypeRoot.BOOLEAN, isTrue: java.lang.Boolean) => stringifyBooleanValue(isTrue)
    case (LogicalTypeRoot.DATE, days: Integer) => LocalDate.ofEpochDay(days.longValue()).toString
    case (_, decimal: DecimalData) => decimal.toBigDecimal.toPlainString
    case (_, timestamp: TimestampData) => timestamp.toLocalDateTime.toString.replace('T', ' ')
    case (_, bytes: Array[Byte]) => new String(bytes, java.nio.charset.StandardCharsets.UTF_8)
    case (_, other) => other.toString
  }
}
