/*
 * Holds the parts from which SELECT filters and the clauses after ENGINE in CREATE TABLE are put
 * together.
 */
package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.table.SettingsArgs

object ClickHouseSqlClauseUtils {

  final case class WhereClauseSetting(fragments: Seq[String]) {
    /**
     * Fragments that are blank or only whitespace count as empty, and sql leaves them out.
     */
    def isEmpty: Boolean = fragments.forall(_.trim.isEmpty)

    def sql: String = fragments.filter(_.trim.nonEmpty).mkString(" ")
  }

  object WhereClauseSetting {
    def of(fragments: String*): WhereClauseSetting = WhereClauseSetting(fragments)
  }

  final case class CreateTableClauseSettings(
      partitionBy: Option[String] = None,
      orderBy: Option[String] = None,
      primaryKey: Option[String] = None,
      uniqueKey: Option[String] = None,
      settings: SettingsArgs = SettingsArgs()) {

    /**
     * ORDER BY is always written and falls back to tuple() when unset. For example, setting only
     * partitionBy = Some("d") gives "PARTITION BY d ORDER BY tuple()". The settings clause is
     * added only when it is non-empty.
     */
    def sql: String = Seq(
      partitionBy.map(expr => s"PARTITION BY $expr"),
      Some(s"ORDER BY ${orderBy.getOrElse("tuple()")}"),
      primaryKey.map(expr => s"PRIMARY KEY $expr"),
      uniqueKey.map(expr => s"UNIQUE KEY $expr"),
      Some(settings.clause).filter(_.nonEmpty)
    ).flatten.mkString(" ")
  }

  object CreateTableClauseSettings {
    val default_ : CreateTableClauseSettings = CreateTableClauseSettings()
  }

}
