package com.bytedance.bytehouse.jdbc

trait JdbcConnectionMode extends Serializable {

  def assignHint: Option[AssignHint] = None

}

/**
 * The shard URL at `index` (wrapping around the list). A strict hint connects to that URL alone;
 * otherwise the others are tried in turn when it cannot be reached.
 */
final case class AssignHint(index: Int, strict: Boolean)
