/*
 * Converts the current JDBC result set row into a Flink GenericRowData. Field i is read from
 * column i + 1 and turned into Flink's internal form for its logical type. The companion takes the
 * types from a resolved schema, so the query's columns must come in schema order.
 */
package com.bytedance.bytehouse.flink.table.util

import java.sql.ResultSet

import scala.collection.JavaConverters._

import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.{DecimalData, GenericArrayData, GenericRowData, RowData, StringData, TimestampData}
import org.apache.flink.table.types.logical.{DecimalType, LogicalType, LogicalTypeRoot}

final class ResultSetRowDataConstructor(logicalTypes: Array[LogicalType]) extends Serializable {

  def construct(rs: ResultSet): RowData =
    // Reads by position only; column names are never checked.
    GenericRowData.of(logicalTypes.indices.map(i => toInternal(logicalTypes(i), rs.getObject(i + 1))): _*)

  private def toInternal(logicalType: LogicalType, value: Any): AnyRef = (logicalType.getTypeRoot, value) match {
    // SQL NULL becomes a null field for every type.
    case (_, null) => null
    case (LogicalTypeRoot.CHAR | LogicalTypeRoot.VARCHAR, v) => StringData.fromString(v.toString)
    case (LogicalTypeRoot.DECIMAL, v) =>
      val decimal = logicalType.asInstanceOf[DecimalType]
      // Goes through the value's text, so any number or string form converts.
      // DecimalData.fromBigDecimal gives null when the value needs more digits than the precision,
      // as with 12345.6 into DECIMAL(5, 2).
      DecimalData.fromBigDecimal(new java.math.BigDecimal(v.toString), decimal.getPrecision, decimal.getScale)
    // Flink keeps a DATE as an Int of days since the epoch.
    case (LogicalTypeRoot.DATE, v: java.sql.Date) => Int.box(v.toLocalDate.toEpochDay.toInt)
    case (LogicalTypeRoot.DATE, v: java.time.LocalDate) => Int.box(v.toEpochDay.toInt)
    case (LogicalTypeRoot.TIMESTAMP_WITHOUT_TIME_ZONE, v: java.sql.Timestamp) => TimestampData.fromTimestamp(v)
    case (LogicalTypeRoot.TIMESTAMP_WITHOUT_TIME_ZONE, v: java.time.LocalDateTime) => TimestampData.fromLocalDateTime(v)
    // A local-time-zone timestamp keeps the instant the Timestamp marks.
    case (LogicalTypeRoot.TIMESTAMP_WITH_LOCAL_TIME_ZONE, v: java.sql.Timestamp) => TimestampData.fromInstant(v.toInstant)
    // Narrowing conversions wrap around: 300 read as TINYINT becomes 44.
    case (LogicalTypeRoot.TINYINT, v: Number) => Byte.box(v.byteValue())
    case (LogicalTypeRoot.SMALLINT, v: Number) => Short.box(v.shortValue())
    case (LogicalTypeRoot.INTEGER, v: Number) => Int.box(v.intValue())
    case (LogicalTypeRoot.BIGINT, v: Number) => Long.box(v.longValue())
    case (LogicalTypeRoot.FLOAT, v: Number) => Float.box(v.floatValue())
    case (LogicalTypeRoot.DOUBLE, v: Number) => Double.box(v.doubleValue())
    // Each element is converted with the element type. getArray must return an object array; a
    // primitive array fails the cast.
    case (LogicalTypeRoot.ARRAY, v: java.sql.Array) =>
      new GenericArrayData(v.getArray.asInstanceOf[Array[AnyRef]].map(toInternal(logicalType.getChildren.get(0), _)))
    // Anything unmatched passes through unchanged, for example a DATE delivered as another class.
    case (_, v) => v.asInstanceOf[AnyRef]
  }
}

object ResultSetRowDataConstructor {

  def apply(schema: ResolvedSchema): ResultSetRowDataConstructor =
    new ResultSetRowDataConstructor(schema.getColumnDataTypes.asScala.map(_.getLogicalType).toArray)
}
