/*
 * Lists the column-name pairs a DESCRIBE TABLE result may use for column name and type: name/type
 * or column_name/column_type.
 */
package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.jdbc.ResultSetUtils.ResultSetParser
import com.bytedance.bytehouse.jdbc.ResultSetUtils.ValueStringParsers.KeyValueColumns

object CnchResultSetUtils {

  val describeTableResultParserList: Seq[ResultSetParser[(String, String)]] =
    Seq(KeyValueColumns("name" -> "type"), KeyValueColumns("column_name" -> "column_type"))

}
