package com.bytedance.bytehouse.table

/**
 * Shared base of the per-flavour SQL builders.
 */
trait SqlUtilsBase {

  /**
   * The columns of a SELECT; none means all.
   */
  protected def selectList(fieldNames: Seq[String]): String =
    if (fieldNames.isEmpty) "*" else fieldNames.mkString(", ")

}
