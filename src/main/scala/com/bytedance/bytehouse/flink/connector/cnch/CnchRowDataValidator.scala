/*
 * Passes its field names, types and invalid-value handling flags straight to RowDataValidator,
 * adding no behaviour of its own.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.flink.table.data.RowDataValidator
import org.apache.flink.table.types.DataType

final class CnchRowDataValidator(
	fieldNames: Array[String],
	fieldTypes: Array[DataType],
	throwExceptionUponInvalid: Boolean,
	logInvalidFieldValue: Boolean
) extends RowDataValidator(
	fieldNames,
	fieldTypes,
	throwExceptionUponInvalid,
	logInvalidFieldValue
)
