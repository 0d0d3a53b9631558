package com.bytedance.bytehouse.jdbc

import java.sql.Statement

object JdbcStatement {

  /**
   * Settings applied to a statement when it is created.
   */
  trait StatementMagnet extends Serializable {
    def applyTo(statement: Statement): Unit
  }

}
