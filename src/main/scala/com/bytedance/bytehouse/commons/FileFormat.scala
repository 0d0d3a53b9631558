/*
 * A closed set of file formats; name is the text written after FORMAT.
 */
package com.bytedance.bytehouse.commons

sealed abstract class FileFormat(val name: String) extends Serializable

object FileFormat {

  case object CSV extends FileFormat("CSV")

  case object TabSeparated extends FileFormat("TabSeparated")

}
