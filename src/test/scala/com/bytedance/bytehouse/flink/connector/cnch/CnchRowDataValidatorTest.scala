package com.bytedance.bytehouse.flink.connector.cnch

import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.data.{GenericRowData, StringData}
import org.junit.jupiter.api.Assertions.{assertFalse, assertThrows, assertTrue}
import org.junit.jupiter.api.Test

class CnchRowDataValidatorTest {

  private def validator(throwExceptionUponInvalid: Boolean) = new CnchRowDataValidator(
    Array("id", "code"),
    Array(DataTypes.INT().notNull(), DataTypes.VARCHAR(3)),
    throwExceptionUponInvalid,
    logInvalidFieldValue = true)

  @Test
  def passesValidRowsAndThrowsOnOrLogsInvalidOnes(): Unit = {
    assertTrue(validator(throwExceptionUponInvalid = true).validate(GenericRowData.of(Int.box(1), StringData.fromString("abc"))))
    assertTrue(validator(throwExceptionUponInvalid = true).validate(GenericRowData.of(Int.box(1), null)))
    assertThrows(classOf[IllegalArgumentException],
      () => validator(throwExceptionUponInvalid = true).validate(GenericRowData.of(null, StringData.fromString("a"))))
    assertFalse(validator(throwExceptionUponInvalid = false).validate(GenericRowData.of(Int.box(1), StringData.fromString("abcd"))))
  }
}
