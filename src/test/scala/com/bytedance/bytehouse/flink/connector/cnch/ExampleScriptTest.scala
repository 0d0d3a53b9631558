/*
 * Runs the example SQL script one statement at a time in a batch table environment, after setting
 * the server's init-script property to the seed script. It then reads shop.orders over JDBC and
 * checks the three products written, ordered by id.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import java.nio.file.{Files, Paths}

import com.bytedance.bytehouse.flink.connector.cnch.jdbc.CnchJdbc
import com.bytedance.bytehouse.stubs.CnchServerStandIn
import org.apache.flink.table.api.{EnvironmentSettings, TableEnvironment}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ExampleScriptTest {

  @Test
  def exampleScriptWritesIntoSeededTable(): Unit = {
    // Both script paths are relative to the working directory, so the test must run from a
    // directory one level below examples.
    System.setProperty(CnchServerStandIn.InitScriptProperty, "../examples/seed.sql")
    val tEnv = TableEnvironment.create(EnvironmentSettings.inBatchMode())
    // Statements are split on every ';', so no statement may contain a semicolon inside a literal.
    // Empty pieces, such as the one after the final ';', are dropped.
    new String(Files.readAllBytes(Paths.get("../examples/cnch.sql"))).split(";").map(_.trim).filter(_.nonEmpty)
      .foreach(tEnv.executeSql(_).await())

    val connection = CnchUtils.getJdbcConnection(CnchJdbc.Config.by(
      CnchConfig(database = "shop", tableName = "orders", gatewayHost = Some("localhost"), gatewayPort = 9100)))
    val rs = connection().createStatement().executeQuery("SELECT product FROM shop.orders ORDER BY id")
    assertEquals(Seq("apple", "pear", "plum"), Iterator.continually(rs).takeWhile(_.next()).map(_.getString(1)).toList)
    connection.close()
  }
}
