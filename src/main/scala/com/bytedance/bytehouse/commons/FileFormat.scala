package com.bytedance.bytehouse.commons

/**
 * A data file format, by its ClickHouse name.
 */
sealed abstract class FileFormat(val name: String) extends Serializable

object FileFormat {

  case object CSV extends FileFormat("CSV")

  case object TabSeparated extends FileFormat("TabSeparated")

}
