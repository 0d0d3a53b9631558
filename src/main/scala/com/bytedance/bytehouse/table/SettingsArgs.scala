/*
 * Query settings rendered as a SETTINGS clause, or as empty text when there are none; values go in
 * unquoted.
 */
package com.bytedance.bytehouse.table

final case class SettingsArgs(settings: Seq[(String, String)] = Seq.empty) {

  def clause: String =
    if (settings.isEmpty) "" else settings.map { case (key, value) => s"$key = $value" }.mkString("SETTINGS ", ", ", "")
}
