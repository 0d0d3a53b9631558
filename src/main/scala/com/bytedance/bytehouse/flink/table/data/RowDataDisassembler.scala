/*
 * Turns each field of a Flink row into text, in row-type order. Each field is read with a field
 * getter and formatted by its value class and logical type. Arrays and maps are written
 * recursively as bracketed lists whose elements go through the same formatter.
 */
package com.bytedance.bytehouse.flink.table.data

import java.time.LocalDate
import java.time.format.{DateTimeFormatter, DateTimeFormatterBuilder}
import java.time.temporal.ChronoField

import scala.collection.JavaConverters._

import com.bytedance.bytehouse.commons.StringOps
import org.apache.flink.table.data.{ArrayData, DecimalData, MapData, RowData, TimestampData}
import org.apache.flink.table.types.logical.{ArrayType, DateType, LogicalType, LogicalTypeFamily, MapType, RowType}

/**
 * Splits a RowData into the ClickHouse text form of each field; a null field gives null.
 */
class RowDataDisassembler(rowType: RowType) extends Serializable {

  /**
   * Getters and types are built once from the row type's children, so index i in both arrays means
   * field i of every row passed to disassemble.
   */
  private val fieldGetters: Array[RowData.FieldGetter] = rowType.getChildren.asScala.zipWithIndex.map {
    case (fieldType, index) => RowData.createFieldGetter(fieldType, index)
  }.toArray

  private val fieldTypes: Array[LogicalType] = rowType.getChildren.asScala.toArray

  def disassemble(row: RowData): Array[String] = fieldGetters.indices.map { index =>
    Option(fieldGetters(index).getFieldOrNull(row)).map(stringify(fieldTypes(index), _)).orNull
  }.toArray

  /**
   * Protected so a subclass can write booleans another way; the default writes true or false.
   */
  protected def stringifyBooleanValue(isTrue: Boolean): String = isTrue.toString

  /**
   * Cases are tried in order, and the value's class decides most of them. The type only matters
   * for dates, arrays and maps, so an Integer of a non-DATE type falls through to toString.
   */
  private def stringify(logicalType: LogicalType, value: Any): String = (logicalType, value) match {
    case (_, isTrue: java.lang.Boolean) => stringifyBooleanValue(isTrue)
    // Flink holds a DATE as days since 1970-01-01, printed here in yyyy-MM-dd form.
    case (_: DateType, days: Integer) => LocalDate.ofEpochDay(days.longValue()).toString
    case (_, decimal: DecimalData) => decimal.toBigDecimal.toPlainString
    // Trailing zeros of the fraction are trimmed, so 12:30:05.120 prints as 12:30:05.12.
    case (_, timestamp: TimestampData) => timestamp.toLocalDateTime.format(RowDataDisassembler.TimestampFormat)
    // Binary fields are decoded as UTF-8 text.
    case (_, bytes: Array[Byte]) => new String(bytes, java.nio.charset.StandardCharsets.UTF_8)
    case (arrayType: ArrayType, array: ArrayData) =>
      elements(arrayType.getElementType, array).mkString("[", ",", "]")
    case (mapType: MapType, map: MapData) =>
      // Keys and values are paired by position. An INT to STRING map holding 1 and a prints as
      // {1:'a'}.
      elements(mapType.getKeyType, map.keyArray()).zip(elements(mapType.getValueType, map.valueArray()))
        .map { case (key, element) => s"$key:$element" }.mkString("{", ",", "}")
    // StringData and numbers use toString, so a top-level string stays unquoted, unlike one inside
    // an array.
    case (_, other) => other.toString
  }

  // Inside an array or a map, strings, dates and times are quoted and a null is NULL.
  private def elements(elementType: LogicalType, array: ArrayData): Seq[String] = {
    val getter = ArrayData.createElementGetter(elementType)
    // Quoting follows the element type's family, so CHAR, VARCHAR, DATE and TIMESTAMP elements are
    // quoted. A nested array is not quoted itself; only its string or time leaves are.
    val isQuoted = elementType.is(LogicalTypeFamily.CHARACTER_STRING) || elementType.is(LogicalTypeFamily.DATETIME)
    (0 until array.size()).map(index => Option(getter.getElementOrNull(array, index))
      .map(stringify(elementType, _))
      .fold("NULL")(text => if (isQuoted) text.singleQuoted else text))
  }
}

object RowDataDisassembler {

  // Seconds always, and a fraction only when there is one.
  private val TimestampFormat: DateTimeFormatter = new DateTimeFormatterBuilder()
    .appendPattern("yyyy-MM-dd HH:mm:ss")
    .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
    .toFormatter
}
