/*
 * Checks each field of a row against its declared type. It flags a null in a NOT NULL field, and
 * CHAR or VARCHAR text longer than the declared length. On the first problem it either throws or
 * logs a warning and reports the row invalid.
 */
package com.bytedance.bytehouse.flink.table.data

import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.{CharType, LogicalType, VarCharType}
import org.apache.logging.log4j.LogManager

class RowDataValidator(
    fieldNames: Array[String],
    fieldTypes: Array[DataType],
    throwExceptionUponInvalid: Boolean,
    logInvalidFieldValue: Boolean)
    extends Serializable {

  /**
   * Transient and lazy, so the logger is left out of serialization and made on first use in each
   * copy.
   */
  @transient
  private lazy val log = LogManager.getLogger(getClass)

  private val logicalTypes: Array[LogicalType] = fieldTypes.map(_.getLogicalType)

  private val fieldGetters: Array[RowData.FieldGetter] =
    // Each getter uses a nullable copy of the type, so it checks isNullAt and yields null for a
    // missing value even in a NOT NULL field, where problemOf can see it.
    logicalTypes.zipWithIndex.map { case (logicalType, index) => RowData.createFieldGetter(logicalType.copy(true), index) }

  /**
   * forall stops at the first invalid field, so each row logs at most one warning or throws once.
   * Indexes come from fieldNames, so fieldTypes must be at least as long.
   */
  def validate(row: RowData): Boolean = fieldNames.indices.forall { index =>
    val value = fieldGetters(index).getFieldOrNull(row)
    // problemOf gives None for a valid field, and forall over None is true.
    problemOf(logicalTypes(index), value).forall { problem =>
      val shownValue = if (logInvalidFieldValue) s" (value: $value)" else ""
      val message = s"Invalid value of field ${fieldNames(index)}: $problem$shownValue"
      if (throwExceptionUponInvalid) throw new IllegalArgumentException(message)
      log.warn(message)
      false
    }
  }

  private def problemOf(logicalType: LogicalType, value: Any): Option[String] = (logicalType, value) match {
    case (_, null) if !logicalType.isNullable => Some(s"null for NOT NULL type $logicalType")
    // Length counts the chars of the text form: a VARCHAR(3) field holding abcd fails.
    case (char: CharType, str) if str != null && str.toString.length > char.getLength =>
      Some(s"longer than ${char.getLength} characters")
    case (varChar: VarCharType, str) if str != null && str.toString.length > varChar.getLength =>
      Some(s"longer than ${varChar.getLength} characters")
    case _ => None
  }
}
