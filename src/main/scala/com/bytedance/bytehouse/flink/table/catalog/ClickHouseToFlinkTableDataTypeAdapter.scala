/*
 * Turns ClickHouse column type strings and a described table into Flink data types and a resolved
 * schema. adapt peels off the Nullable and LowCardinality wrappers, then adaptNotNull maps the
 * base type, recursing for array elements. adaptSchema calls adapt for each column and adds a
 * primary key only when keys are given.
 */
package com.bytedance.bytehouse.flink.table.catalog

import scala.collection.JavaConverters._

import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.catalog.{Column, ResolvedSchema, UniqueConstraint}
import org.apache.flink.table.types.DataType

object ClickHouseToFlinkTableDataTypeAdapter {

  /**
   * Matches Name(args) over the whole string. The greedy args run to the last closing parenthesis,
   * and (?s) lets them span lines. So Array(Nullable(Int32)) yields Array and Nullable(Int32).
   */
  private val Wrapped = """(?s)(\w+)\((.*)\)""".r

  /**
   * An empty primaryKey gives a null constraint, which ResolvedSchema takes as no primary key. No
   * watermark specs are set.
   */
  def adaptSchema(schema: BasicTableSchema, primaryKey: Seq[String]): ResolvedSchema = new ResolvedSchema(
    schema.columns.map { case (name, dataType) => Column.physical(name, adapt(dataType)): Column }.asJava,
    java.util.Collections.emptyList(),
    Some(primaryKey).filter(_.nonEmpty).map(keys => UniqueConstraint.primaryKey("unique_key", keys.asJava)).orNull)

  /**
   * Types are NOT NULL unless wrapped in Nullable: Int32 gives INT NOT NULL, while Nullable(Int32)
   * gives a nullable INT. LowCardinality adds nothing, so LowCardinality(Nullable(String)) gives a
   * nullable STRING.
   */
  def adapt(clickHouseType: String): DataType = clickHouseType.trim match {
    case Wrapped("Nullable", inner) => adapt(inner).nullable()
    case Wrapped("LowCardinality", inner) => adapt(inner)
    case other => adaptNotNull(other).notNull()
  }

  private def adaptNotNull(clickHouseType: String): DataType = clickHouseType match {
    case Wrapped("Array", inner) => DataTypes.ARRAY(adapt(inner))
    case Wrapped("Decimal", args) =>
      // Decimal needs exactly two integer args; Decimal(10, 2) gives DECIMAL(10, 2).
      val Array(precision, scale) = args.split(",").map(_.trim.toInt)
      DataTypes.DECIMAL(precision, scale)
    // Only the first arg, the precision, is kept: DateTime64(3, 'UTC') gives TIMESTAMP(3).
    case Wrapped("DateTime64", args) => DataTypes.TIMESTAMP(args.split(",").head.trim.toInt)
    // DateTime has second precision with or without an arg.
    case "DateTime" | Wrapped("DateTime", _) => DataTypes.TIMESTAMP(0)
    case "String" | "UUID" | Wrapped("FixedString", _) => DataTypes.STRING()
    case "Int8" => DataTypes.TINYINT()
    // Unsigned types widen to the next larger signed type so their whole range fits. UInt64 needs
    // 20 digits, hence DECIMAL(20, 0).
    case "Int16" | "UInt8" => DataTypes.SMALLINT()
    case "Int32" | "UInt16" => DataTypes.INT()
    case "Int64" | "UInt32" => DataTypes.BIGINT()
    case "UInt64" => DataTypes.DECIMAL(20, 0)
    case "Float32" => DataTypes.FLOAT()
    case "Float64" => DataTypes.DOUBLE()
    case "Bool" | "Boolean" => DataTypes.BOOLEAN()
    case "Date" | "Date32" => DataTypes.DATE()
    case unsupported => throw new IllegalArgumentException(s"Unsupported ClickHouse type: $unsupported")
  }

}
