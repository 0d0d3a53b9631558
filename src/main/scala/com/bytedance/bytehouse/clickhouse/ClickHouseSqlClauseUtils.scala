package com.bytedance.bytehouse.clickhouse

object ClickHouseSqlClauseUtils {

  /**
   * WHERE clause fragments, joined as given: a fragment carries its own AND / OR.
   */
  final case class WhereClauseSetting(fragments: Seq[String]) {
    def isEmpty: Boolean = fragments.forall(_.trim.isEmpty)

    def sql: String = fragments.filter(_.trim.nonEmpty).mkString(" ")
  }

  object WhereClauseSetting {
    def of(fragments: String*): WhereClauseSetting = WhereClauseSetting(fragments)
  }

}
