/*
 * Names the modes a table sink can run in and parses a mode name into one of them. The upsert
 * variants carry the resolved schema they work on.
 */
package com.bytedance.bytehouse.flink.table

import org.apache.flink.table.catalog.ResolvedSchema

object RowKindUtils {

  sealed trait SinkMode extends Serializable {
    def typeName: String

    /**
     * A mode prints as its normalised name, for example upsert-all.
     */
    override def toString: String = typeName
  }

  object SinkMode {

    sealed abstract class UpsertLike(val typeName: String) extends SinkMode {
      def schema: ResolvedSchema
    }

    case object Insert extends SinkMode {
      val typeName = "insert"
    }

    case object DeleteOnly extends SinkMode {
      val typeName = "delete-only"
    }

    final case class Upsert(schema: ResolvedSchema) extends UpsertLike("upsert")

    final case class UpsertAll(schema: ResolvedSchema) extends UpsertLike("upsert-all")

    final case class UpsertNoDelete(schema: ResolvedSchema) extends UpsertLike("upsert-no-delete")

    final case class UpsertAllNoDelete(schema: ResolvedSchema) extends UpsertLike("upsert-all-no-delete")

    /**
     * The name is trimmed, lowercased and has underscores turned into hyphens before matching, so
     * " UPSERT_ALL " selects UpsertAll. The schema is dropped for Insert and DeleteOnly. Any other
     * name throws IllegalArgumentException.
     */
    def apply(name: String, schema: ResolvedSchema): SinkMode = name.trim.toLowerCase.replace('_', '-') match {
      case Insert.typeName => Insert
      case DeleteOnly.typeName => DeleteOnly
      case "upsert" => Upsert(schema)
      case "upsert-all" => UpsertAll(schema)
      case "upsert-no-delete" => UpsertNoDelete(schema)
      case "upsert-all-no-delete" => UpsertAllNoDelete(schema)
      case _ => throw new IllegalArgumentException(s"Unknown sink mode: $name")
    }
  }

}
