package com.bytedance.bytehouse.jdbc

import java.sql.{Connection, Driver}

import scala.reflect.ClassTag

import com.bytedance.bytehouse.commons.net.SchemedNetAddress

/**
 * A connection to one of the shards, usable wherever a LazyConnection is asked for.
 */
class JdbcConnectionOctopus[D <: Driver: ClassTag](getShardUrls: () => Seq[SchemedNetAddress], config: JdbcConfigLike)
    extends JdbcOctopus[Connection, D](getShardUrls, config) {

  override protected def open(): Connection = openConnection()

}
