/*
 * Plain JDBC statement opened on first use on a fresh shard connection, with the optional magnet
 * applied to each new statement.
 */
package com.bytedance.bytehouse.jdbc

import java.sql.{Driver, Statement}

import scala.reflect.ClassTag

import com.bytedance.bytehouse.commons.CallByLambdaOperable0
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import com.bytedance.bytehouse.jdbc.JdbcStatement.StatementMagnet

class JdbcStatementOctopus[D <: Driver: ClassTag](
    paramsMagnetOpt: Option[StatementMagnet],
    getShardUrls: () => Seq[SchemedNetAddress],
    config: JdbcConfigLike)
    extends JdbcOctopus[Statement, D](getShardUrls, config)
    with CallByLambdaOperable0[LazyStatement] {

  override protected def open(): Statement =
    openConnection().createStatement().tap(statement => paramsMagnetOpt.foreach(_.applyTo(statement)))

  /**
   * Both steps get this octopus as the lazy statement, so each call looks up the statement again
   * and may reopen a closed one. prepare runs to the end before f starts.
   */
  override def op[T](prepare: LazyStatement => Unit)(f: LazyStatement => T): T = {
    prepare(this)
    f(this)
  }

}
