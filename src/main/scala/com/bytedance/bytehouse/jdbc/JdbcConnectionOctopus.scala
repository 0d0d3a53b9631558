/*
 * JDBC connection opened on first use through driver D on one of the shard URLs, and opened again
 * whenever the held one reports closed.
 */
package com.bytedance.bytehouse.jdbc

import java.sql.{Connection, Driver}

import scala.reflect.ClassTag

import com.bytedance.bytehouse.commons.net.SchemedNetAddress

class JdbcConnectionOctopus[D <: Driver: ClassTag](getShardUrls: () => Seq[SchemedNetAddress], config: JdbcConfigLike)
    extends JdbcOctopus[Connection, D](getShardUrls, config) {

  override protected def open(): Connection = openConnection()

}
