/*
 * Holds at most one open JDBC connection, statement or other closeable per instance, with apply
 * and close synchronized on the instance. Subclasses supply open, and those shown build it on
 * openConnection. openConnection picks a start shard from the hint or at random, then tries the
 * shards in ring order until one connects.
 */
package com.bytedance.bytehouse.jdbc

import java.sql.{Connection, Driver, SQLException, Statement}

import scala.reflect.{classTag, ClassTag}
import scala.util.{Random, Try}

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.commons.net.SchemedNetAddress

/**
 * One head, many arms: a JDBC resource of type A opened, when first asked for, on one of the shard
 * URLs that getShardUrls gives at that time, through the driver D.
 */
abstract class JdbcOctopus[A <: AutoCloseable, D <: Driver: ClassTag](
    protected val getShardUrls: () => Seq[SchemedNetAddress],
    protected val config: JdbcConfigLike)
    extends JdbcAddressBuilder
    with (() => A)
    with AutoCloseable
    with Serializable {

  /**
   * Transient and lazy: the driver is never serialized, and is built through its no-arg
   * constructor by reflection on first connect.
   */
  @transient
  private lazy val driver: D = classTag[D].runtimeClass.getDeclaredConstructor().newInstance().asInstanceOf[D]

  /**
   * Left out of Java serialization, so an open resource is never written.
   */
  @transient
  private var resource: Option[A] = None

  protected val connectionMode: JdbcConnectionMode = config.connectionMode

  protected def open(): A

  override def apply(): A = synchronized {
    // A held resource that reports closed is replaced by a freshly opened one, which is stored.
    // Resources other than connections and statements are never treated as closed.
    resource.filterNot(isClosed).getOrElse(open().tap(opened => resource = Some(opened)))
  }

  override def close(): Unit = synchronized {
    resource.foreach {
      // The statement is closed first, then its connection, since each statement here is opened on
      // a connection of its own.
      case statement: Statement => Using.resource(statement.getConnection)(_ => statement.close())
      case other => other.close()
    }
    // Cleared after closing so the next apply opens again.
    resource = None
  }

  private def isClosed(resource: A): Boolean = resource match {
    case connection: Connection => connection.isClosed
    case statement: Statement => statement.isClosed
    case _ => false
  }

  protected def openConnection(): Connection = {
    val urls = getShardUrls()
    if (urls.isEmpty) throw new SQLException("No shard URL to connect to")
    val hint = connectionMode.assignHint
    // Example: with 3 URLs and hint index 7 the start is 7 % 3 = 1, and the order tried is 1, 2,
    // 0. A strict hint tries URL 1 alone. With no hint the start is random.
    val first = hint.fold(Random.nextInt(urls.size))(_.index % urls.size)
    val candidates = if (hint.exists(_.strict)) Seq(urls(first)) else (urls.drop(first) ++ urls.take(first))
    firstConnected(candidates.toList)
  }

  /**
   * Failures are passed over one by one; only the last URL's error reaches the caller.
   */
  private def firstConnected(urls: List[SchemedNetAddress]): Connection = urls match {
    case url :: Nil => connect(url)
    case url :: others => Try(connect(url)).getOrElse(firstConnected(others))
  }

  private def connect(url: SchemedNetAddress): Connection = {
    val uri = jdbcUriOf(url, config.database).toString
    val properties = new java.util.Properties()
    config.driverProperties.foreach { case (key, value) => properties.setProperty(key, value) }
    // JDBC's driver.connect returns null for a URI it does not accept. That null is turned into an
    // SQLException, so the next shard gets tried.
    Option(driver.connect(uri, properties)).getOrElse(throw new SQLException(s"Driver does not accept $uri"))
  }

}
