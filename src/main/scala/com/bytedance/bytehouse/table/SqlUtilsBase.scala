package com.bytedance.bytehouse.table

/**
 * Shared SQL helper: an empty field list selects every column with *.
 */
trait SqlUtilsBase {

  protected def selectList(fieldNames: Seq[String]): String =
    if (fieldNames.isEmpty) "*" else fieldNames.mkString(", ")

}
