// Stand-in for a Consul agent, for ConsulUtils: a local HTTP server holding the services registered
// on it, answering GET /v1/lookup/name?name=S with their entries as [{"Host": ..., "Port": ...}].
package com.bytedance.bytehouse.stubs

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets

import scala.collection.concurrent.TrieMap

import com.sun.net.httpserver.{HttpExchange, HttpServer}

final class ConsulAgentStandIn extends AutoCloseable {

  private val services = TrieMap.empty[String, Vector[(String, Int)]]

  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
  server.createContext("/v1/lookup/name", (exchange: HttpExchange) => answer(exchange))
  server.start()

  def port: Int = server.getAddress.getPort

  def register(serviceName: String, host: String, port: Int): Unit =
    services.put(serviceName, services.getOrElse(serviceName, Vector.empty) :+ (host -> port))

  override def close(): Unit = server.stop(0)

  private def answer(exchange: HttpExchange): Unit = {
    val query = Option(exchange.getRequestURI.getRawQuery).getOrElse("")
    val name = query.split('&').collectFirst {
      case param if param.startsWith("name=") => URLDecoder.decode(param.drop(5), "UTF-8")
    }
    val entries = name.flatMap(services.get).getOrElse(Vector.empty).map {
      case (host, port) => s"""{"Host": "${host.replace("\\", "\\\\").replace("\"", "\\\"")}", "Port": $port}"""
    }
    val body = entries.mkString("[", ", ", "]").getBytes(StandardCharsets.UTF_8)
    exchange.getResponseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(200, body.length)
    exchange.getResponseBody.write(body)
    exchange.close()
  }
}
