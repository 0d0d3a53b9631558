/*
 * Defines JDBC connection modes: one shared direct mode, plus server-direct and worker-direct
 * modes that each carry an optional assign hint.
 */
package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.jdbc.{AssignHint, JdbcConnectionMode}

object CnchConnectable {

  class CnchDirect extends JdbcConnectionMode

  case object CnchDirect extends CnchDirect

  final case class ServerDirect(override val assignHint: Option[AssignHint]) extends JdbcConnectionMode

  final case class WorkerDirect(override val assignHint: Option[AssignHint]) extends JdbcConnectionMode

}
