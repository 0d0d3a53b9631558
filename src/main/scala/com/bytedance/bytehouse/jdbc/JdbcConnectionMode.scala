/*
 * Connection mode with an optional hint naming the shard to try first, and whether to try only
 * that one.
 */
package com.bytedance.bytehouse.jdbc

trait JdbcConnectionMode extends Serializable {

  def assignHint: Option[AssignHint] = None

}

final case class AssignHint(index: Int, strict: Boolean)
