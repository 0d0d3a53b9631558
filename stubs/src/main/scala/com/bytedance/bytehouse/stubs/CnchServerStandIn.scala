// Stand-in for a CNCH server: one in-memory H2 database per host:port, kept open for the JVM, in
// which a ClickHouse database is a schema. When a database is first opened, the ClickHouse
// statements in the file named by the system property bytehouse.stub.init are run in it.
package com.bytedance.bytehouse.stubs

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import java.sql.{Connection, DriverManager}

import scala.collection.concurrent.TrieMap

object CnchServerStandIn {

  final val InitScriptProperty = "bytehouse.stub.init"

  private val opened = TrieMap.empty[String, Connection]

  def connect(host: String, port: Int, database: String): Connection = {
    val name = s"cnch_${host}_$port".replaceAll("\\W", "_")
    val url = s"jdbc:h2:mem:$name;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE"
    opened.getOrElseUpdate(name, DriverManager.getConnection(url).tap(seed))
    DriverManager.getConnection(url).tap(useDatabase(_, database))
  }

  private def useDatabase(connection: Connection, database: String): Unit = {
    connection.createStatement().execute(s"""CREATE SCHEMA IF NOT EXISTS "$database"""")
    connection.setSchema(database)
  }

  private def seed(connection: Connection): Unit = Option(System.getProperty(InitScriptProperty)).foreach { file =>
    new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)
      .split(";\\s*(\\n|$)")
      .map(_.trim)
      .filter(_.nonEmpty)
      .foreach(connection.createStatement().execute(_))
  }

  private implicit class Tapping[A](value: A) {
    def tap(f: A => Unit): A = { f(value); value }
  }
}
