package com.bytedance.bytehouse

import java.sql.{Connection, Statement}

package object jdbc {

  /**
   * Opens the connection, or returns the one already open, when called.
   */
  type LazyConnection = () => Connection

  type LazyStatement = () => Statement

}
