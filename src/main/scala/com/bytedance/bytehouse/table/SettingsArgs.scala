package com.bytedance.bytehouse.table

/**
 * Query settings, rendered as the SETTINGS clause of a statement.
 */
final case class SettingsArgs(settings: Seq[(String, String)] = Seq.empty) {

  def clause: String =
    if (settings.isEmpty) "" else settings.map { case (key, value) => s"$key = $value" }.mkString("SETTINGS ", ", ", "")
}
