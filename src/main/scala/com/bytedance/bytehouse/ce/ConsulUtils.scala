package com.bytedance.bytehouse.ce

import java.io.InputStreamReader

import shaded.bytehouse.com.google.common.base.Charsets
import shaded.bytehouse.com.google.common.io.CharStreams
import shaded.bytehouse.org.apache.hc.client5.http.classic.methods.HttpGet
import shaded.bytehouse.org.apache.hc.client5.http.impl.classic.HttpClients

import com.bytedance.bytehouse.commons.net.NetAddress
import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.commons.JsonUtils.Implicits._

object ConsulUtils {

  /**
   * Perform a synchronous HTTP GET request against
   * {@code http://<host>:<port>/v1/lookup/name?name=<service_name>}, then return <tt>Host</tt> and
   * <tt>Port</tt> of all the entries in the response payload.
   *
   * @param host Hostname of the Consul agent
   * @param port Port of the Consul agent
   * @param serviceName Name of the Consul service to resolve
   * @return Host-port addresses of all the entries in the Consul response; fails if no entry
   *         is present
   */
  def getConsulServiceByName(host: String, port: Int, serviceName: String): Seq[NetAddress] = {
    val httpGet = new HttpGet(s"http://$host:$port/v1/lookup/name?name=$serviceName")

    // The response is closed inside the client's scope, so the body is read fully into a string
    // before both are closed.
    val propsList = Using.resource(HttpClients.createDefault()) { httpClient =>
      val body = Using.resource(httpClient.execute(httpGet)) { response =>
        CharStreams.toString(
          new InputStreamReader(response.getEntity.getContent, Charsets.UTF_8)
        )
      }

      // A body that does not parse as a JSON list of objects is rethrown as a RuntimeException
      // carrying the cause.
      body
        .unmarshalledAs[List[Map[String, Any]]]
        .getOrElseThrow(new RuntimeException("Failed to unmarshall HTTP response", _))
    }

    // An empty list fails here with IllegalArgumentException rather than returning no addresses.
    require(propsList.nonEmpty, "No host/port entry contained in the consul stream")

    // Each entry needs a "Host" String and a "Port" Int. A missing key or another runtime type
    // throws.
    propsList
      .map(props => new NetAddress(props("Host").asInstanceOf[String], props("Port").asInstanceOf[Int]))
  }
}
