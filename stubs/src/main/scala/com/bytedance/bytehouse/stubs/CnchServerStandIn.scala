// Stand-in for a CNCH server: one in-memory H2 database per host:port, kept open for the JVM, in
// which a ClickHouse database is a schema. Statements reach H2 through ClickHouseSession, which
// rewrites what H2 cannot run as sent. When a database is first opened, the ClickHouse statements
// in the file named by the system property bytehouse.stub.init are run in it.
package com.bytedance.bytehouse.stubs

import java.lang.reflect.{InvocationHandler, InvocationTargetException, Method, Proxy}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import java.sql.{Connection, DriverManager, Statement}

import scala.collection.concurrent.TrieMap

object CnchServerStandIn {

  final val InitScriptProperty = "bytehouse.stub.init"

  // The first connection of each server, kept open for the JVM; it also keeps the system tables.
  private val servers = TrieMap.empty[String, Connection]

  def connect(host: String, port: Int, database: String): Connection = {
    val name = s"cnch_${host}_$port".replaceAll("\\W", "_")
    val url = s"jdbc:h2:mem:$name;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;NON_KEYWORDS=PARTITION,VALUE,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,KEY;SCHEMA_SEARCH_PATH=PUBLIC"
    val system = servers.getOrElseUpdate(name, {
      val connection = DriverManager.getConnection(url)
      ClickHouseSession.createSystemTables(connection)
      Option(System.getProperty(InitScriptProperty)).foreach(seed(new ClickHouseSession(connection, connection), _))
      connection
    })
    val h2 = DriverManager.getConnection(url)
    h2.createStatement().execute(s"""CREATE SCHEMA IF NOT EXISTS "$database"""")
    h2.setSchema(database)
    proxied(h2, new ClickHouseSession(h2, system))
  }

  private def seed(session: ClickHouseSession, file: String): Unit =
    new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)
      .split(";\\s*(\\n|$)")
      .map(_.trim)
      .filter(_.nonEmpty)
      .foreach(session.execute)

  private def proxied(h2: Connection, session: ClickHouseSession): Connection =
    intercept(classOf[Connection], h2) {
      case ("createStatement", Array()) => statement(h2.createStatement(), session)
      case ("prepareStatement", Array(sql: String)) => h2.prepareStatement(session.preparable(sql))
    }

  private def statement(h2: Statement, session: ClickHouseSession): Statement =
    intercept(classOf[Statement], h2) {
      case ("execute", Array(sql: String)) => Boolean.box(session.execute(sql).isDefined)
      case ("executeQuery", Array(sql: String)) => session.execute(sql).getOrElse(session.emptyResult())
      case ("executeUpdate", Array(sql: String)) => session.execute(sql); Int.box(session.lastUpdateCount)
    }

  private def intercept[T](cls: Class[T], target: T)(handle: PartialFunction[(String, Array[AnyRef]), AnyRef]): T =
    Proxy.newProxyInstance(getClass.getClassLoader, Array(cls), new InvocationHandler {
      override def invoke(proxy: Any, method: Method, args: Array[AnyRef]): AnyRef = {
        val call = (method.getName, Option(args).getOrElse(Array.empty[AnyRef]))
        try handle.applyOrElse(call, (_: (String, Array[AnyRef])) => method.invoke(target, call._2: _*))
        catch { case e: InvocationTargetException => throw e.getCause }
      }
    }).asInstanceOf[T]
}
