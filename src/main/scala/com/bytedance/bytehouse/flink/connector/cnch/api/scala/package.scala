/*
 * Adds Scala-friendly schema and flush-interval setters to CnchSinkFunctionBuilder.Insert through
 * an implicit enrichment. withSchema takes a SchemaMagnet, and the implicit classes inside the
 * enrichment wrap a column sequence, an ordered name-to-type map or name/type pairs into a magnet.
 * Each magnet then calls the matching Java builder overload on the enriched builder.
 */
package com.bytedance.bytehouse.flink.connector.cnch.api

import com.bytedance.bytehouse.commons._
import com.bytedance.bytehouse.flink.connector.cnch.api.java.CnchSinkFunctionBuilder

import org.apache.flink.table.catalog.Column
import org.apache.flink.table.types.DataType

import _root_.scala.collection.JavaConverters._
import _root_.scala.collection.immutable.ListMap
import _root_.scala.concurrent.duration.Duration

package object scala {

  implicit class CnchSinkFunctionBuilderEnrichment(builder: CnchSinkFunctionBuilder.Insert) {

    /**
     * Sealed, so the three wrappers below are its only implementations; each closes over the
     * enclosing builder.
     */
    sealed trait SchemaMagnet {
      def apply(): CnchSinkFunctionBuilder.Insert
    }

    def withSchema(magnet: SchemaMagnet): CnchSinkFunctionBuilder.Insert =
      magnet()

    implicit class FromColumns(schema: Seq[Column]) extends SchemaMagnet {
      override def apply(): CnchSinkFunctionBuilder.Insert = builder.withSchema(schema.asJava)
    }

    implicit class FromListMap(schema: ListMap[String, DataType]) extends SchemaMagnet {
      override def apply(): CnchSinkFunctionBuilder.Insert =
        // ListMap keeps insertion order, so the key and value lists stay aligned by index:
        // ListMap("a" -> t1, "b" -> t2) gives names [a, b] and types [t1, t2].
        builder.withSchema(schema.keys.toList.asJava, schema.values.toList.asJava)
    }

    implicit class FromTuples(schema: Seq[(String, DataType)]) extends SchemaMagnet {
      override def apply(): CnchSinkFunctionBuilder.Insert = {
        // Every pair becomes a physical column, which is then handed to the Column-based path.
        val columns = schema.map { case (name, dataType) => Column.physical(name, dataType) }
        withSchema(FromColumns(columns))
      }
    }

    /**
     * Varargs form, e.g. withSchema("id" -> t1, "name" -> t2); wrapping in FromTuples selects the
     * magnet overload.
     */
    def withSchema(schema: (String, DataType)*): CnchSinkFunctionBuilder.Insert =
      withSchema(FromTuples(schema))
    def withFlushInterval(flushInterval: Duration): CnchSinkFunctionBuilder.Insert =
      // Converts the Scala Duration with asJava before passing it to the Java builder.
      builder.withFlushInterval(flushInterval.asJava)
  }

}
