/*
 * Parses JSON into mappings from a source IP and port to a target IP and port, from either one
 * object or an array. A list of mappings can then be flattened into a map from source address
 * string to target address string.
 */
package com.bytedance.bytehouse.ce

import shaded.bytehouse.com.fasterxml.jackson.annotation.{JsonIgnore, JsonProperty}
import com.bytedance.bytehouse.commons.JsonUtils.Implicits._
import com.bytedance.bytehouse.commons.net.NetAddress

import scala.util.{Failure, Success}

final case class NetworkMappingConfig(
    @JsonProperty("sourceIP") sourceIp: String,
    @JsonProperty("targetIP") targetIp: String,
    @JsonProperty("sourcePort") sourcePort: Int,
    @JsonProperty("targetPort") targetPort: Int) {

  @JsonIgnore
  private def toNetAddress: (NetAddress, NetAddress) = {
    (new NetAddress(sourceIp, sourcePort), new NetAddress(targetIp, targetPort))
  }
}

object NetworkMappingConfig {

  def getConfig(str: String): NetworkMappingConfig = {
    // Any parse failure is rethrown as IllegalArgumentException, with the parse error kept as its
    // cause.
    str.unmarshalledAs[NetworkMappingConfig] match {
      case Success(config) =>
        config
      case Failure(ex) =>
        throw new IllegalArgumentException("Invalid JSON of job", ex)
    }
  }

  def getConfigSeq(str: String): Seq[NetworkMappingConfig] = {
    str.unmarshalledAsSeq match {
      case Success(entries) =>
        // Each array element is treated as a generic key-value map and built by transform.
        entries
            .asInstanceOf[Seq[Map[String, Any]]]
            .map(transform)
      case Failure(ex) =>
        throw new IllegalArgumentException("Invalid JSON of job", ex)
    }
  }

  def toMap(ls: Seq[NetworkMappingConfig]): Map[String, String] = {
    ls
        .map(_.toNetAddress)
        .map {
          // If two mappings share a source address, the later entry wins in toMap.
          case (src, dst) => String.valueOf(src) -> String.valueOf(dst)
        }
        .toMap
  }

  /**
   * A missing key throws NoSuchElementException, and a non-integer port such as "80a" throws
   * NumberFormatException.
   */
  private def transform(map : Map[String, Any]): NetworkMappingConfig =
    NetworkMappingConfig(
      map("sourceIP").toString,
      map("targetIP").toString,
      map("sourcePort").toString.toInt,
      map("targetPort").toString.toInt
    )
}
