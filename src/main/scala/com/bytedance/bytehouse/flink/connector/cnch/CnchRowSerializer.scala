/*
 * Turns a Flink RowData into an array of JDBC parameter values, one per column in column order.
 * Each field is read through a getter on a nullable copy of its type and then converted by toJdbc.
 * Strings and decimals become Java types, timestamps become java.sql.Timestamp and DATE epoch days
 * become java.sql.Date. Arrays are converted element by element, MAP and ROW become their text,
 * and other values pass through unchanged. A null stays null, or with treatNullAsDefault becomes a
 * per-type zero value.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import java.sql.{Date, Timestamp}
import java.time.{Instant, LocalDate, ZoneOffset}

import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseRowSerializerLike
import org.apache.flink.table.data.{ArrayData, DecimalData, RowData, StringData, TimestampData}
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.{LogicalType, LogicalTypeRoot}

class CnchRowSerializer(names: Array[String],
                        types: Array[DataType],
                        timestampOffset: ZoneOffset,
                        treatNullAsDefault: Boolean,
                        writeJsonAsString: Boolean)
    extends ClickHouseRowSerializerLike {

  private val logicalTypes = types.map(_.getLogicalType)

  private val fieldGetters = logicalTypes.zipWithIndex.map { case (logicalType, index) =>
    // The nullable copy makes the getter check for null first, so a null field comes back as null
    // even when the declared type is NOT NULL.
    RowData.createFieldGetter(logicalType.copy(true), index)
  }

  override def serialize(row: RowData): Array[AnyRef] =
    logicalTypes.indices.map(index => toJdbc(logicalTypes(index), fieldGetters(index).getFieldOrNull(row))).toArray

  private def toJdbc(logicalType: LogicalType, value: Any): AnyRef = (logicalType.getTypeRoot, value) match {
    // Nulls are handled before any other case, so no later case ever sees a null value.
    case (_, null) => if (treatNullAsDefault) defaultOf(logicalType.getTypeRoot) else null
    case (_, string: StringData) => string.toString
    case (_, decimal: DecimalData) => decimal.toBigDecimal
    // A local-time-zone timestamp already holds an instant; other timestamps are local times
    // placed at timestampOffset, so 08:00 with offset +08:00 becomes 00:00 UTC of the same day.
    case (LogicalTypeRoot.TIMESTAMP_WITH_LOCAL_TIME_ZONE, timestamp: TimestampData) => Timestamp.from(timestamp.toInstant)
    case (_, timestamp: TimestampData) => Timestamp.from(timestamp.toLocalDateTime.toInstant(timestampOffset))
    // Flink holds DATE as an int count of days since the epoch, so 0 maps to the epoch day.
    case (LogicalTypeRoot.DATE, days: Integer) => Date.valueOf(LocalDate.ofEpochDay(days.longValue()))
    case (LogicalTypeRoot.ARRAY, array: ArrayData) =>
      val elementType = logicalType.getChildren.get(0)
      val getter = ArrayData.createElementGetter(elementType)
      // Each element goes back through toJdbc with the element type, so nested arrays, nulls and
      // defaults follow the same rules.
      Array.tabulate[AnyRef](array.size())(i => toJdbc(elementType, getter.getElementOrNull(array, i)))
    case (LogicalTypeRoot.MAP | LogicalTypeRoot.ROW, composite) =>
      // With writeJsonAsString the text is wrapped in double quotes and each inner double quote is
      // escaped with a backslash, so a"b becomes "a\"b".
      if (writeJsonAsString) s""""${composite.toString.replace("\"", "\\\"")}"""" else composite.toString
    case (_, other) => other.asInstanceOf[AnyRef]
  }

  /**
   * FLOAT and DOUBLE both default to a boxed Double 0; every root not listed, integer types and
   * composites included, defaults to a boxed Int 0.
   */
  private def defaultOf(root: LogicalTypeRoot): AnyRef = root match {
    case LogicalTypeRoot.CHAR | LogicalTypeRoot.VARCHAR => ""
    case LogicalTypeRoot.BOOLEAN => java.lang.Boolean.FALSE
    case LogicalTypeRoot.DECIMAL => java.math.BigDecimal.ZERO
    case LogicalTypeRoot.DATE => Date.valueOf(LocalDate.ofEpochDay(0))
    case LogicalTypeRoot.TIMESTAMP_WITHOUT_TIME_ZONE | LogicalTypeRoot.TIMESTAMP_WITH_LOCAL_TIME_ZONE => Timestamp.from(Instant.EPOCH)
    case LogicalTypeRoot.FLOAT | LogicalTypeRoot.DOUBLE => Double.box(0)
    case _ => Int.box(0)
  }

  override def toString: String = s"CnchRowSerializer(${names.mkString(", ")})"
}
