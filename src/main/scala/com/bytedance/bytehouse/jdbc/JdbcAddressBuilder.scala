/*
 * Builds JDBC URIs from a shard address and a database name. The base is the address followed by
 * /database. Optional query parameters are added one at a time, and their values are URL-encoded
 * when the URI is built.
 */
package com.bytedance.bytehouse.jdbc

import java.net.{URI, URLEncoder}
import java.nio.charset.StandardCharsets

import com.bytedance.bytehouse.commons.net.SchemedNetAddress

trait JdbcAddressBuilder {

  protected def connectionMode: JdbcConnectionMode

  /**
   * An overridable step giving the builder that jdbcUriOf builds; as written it adds no
   * parameters.
   */
  protected def uriBuilderBase(url: SchemedNetAddress, database: String): JdbcAddressBuilder.UriBuilder =
    JdbcAddressBuilder.UriBuilder(s"$url/$database")

  protected def jdbcUriOf(url: SchemedNetAddress, database: String): URI = uriBuilderBase(url, database).build()

}

object JdbcAddressBuilder {

  final case class UriBuilder(base: String, parameters: Vector[(String, String)] = Vector.empty) {

    /**
     * A null or blank value adds nothing, so addOptionalParameter("user", " ") returns the builder
     * unchanged.
     */
    def addOptionalParameter(key: String, value: String): UriBuilder =
      addOptionalParameter(Option(value).filter(_.trim.nonEmpty).map(key -> _))

    def addOptionalParameter(param: Option[(String, String)]): UriBuilder =
      // Each added pair yields a new builder. Pairs keep their insertion order, and duplicates
      // stay.
      param.fold(this)(p => copy(parameters = parameters :+ p))

    /**
     * Only values are encoded, and keys go in as given: the pair a and x y adds ?a=x+y. With no
     * parameters the URI is the base alone.
     */
    def build(): URI = new URI(base + parameters
      .map { case (key, value) => s"$key=${URLEncoder.encode(value, StandardCharsets.UTF_8.name())}" }
      .mkString(if (parameters.isEmpty) "" else "?", "&", ""))
  }

}
