/*
 * Lets a caller set options on a statement right after it is created.
 */
package com.bytedance.bytehouse.jdbc

import java.sql.Statement

object JdbcStatement {

  trait StatementMagnet extends Serializable {
    def applyTo(statement: Statement): Unit
  }

}
