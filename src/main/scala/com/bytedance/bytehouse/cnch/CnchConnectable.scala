package com.bytedance.bytehouse.cnch

import com.bytedance.bytehouse.jdbc.{AssignHint, JdbcConnectionMode}

/**
 * The modes that connect to CNCH directly rather than through a gateway.
 */
object CnchConnectable {

  /**
   * Direct, with neither a server nor a worker chosen yet.
   */
  class CnchDirect extends JdbcConnectionMode

  case object CnchDirect extends CnchDirect

  final case class ServerDirect(override val assignHint: Option[AssignHint]) extends JdbcConnectionMode

  final case class WorkerDirect(override val assignHint: Option[AssignHint]) extends JdbcConnectionMode

}
