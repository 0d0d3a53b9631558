/*
 * Holds one table's database, name, type, DDL and column schema, and derives clauses from the DDL
 * on first use.
 */
package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.table.TableSchema.BasicTableSchema

final case class ClickHouseTable(
    database: String,
    name: String,
    tableType: ClickHouseTable.TableType,
    ddl: String,
    schema: BasicTableSchema) {

  @transient
  lazy val clauses: ClickHouseTable.Clauses = {
    // Only the unique key is kept, and a DDL with no UNIQUE KEY gives an empty rawKey. A DDL with
    // no ENGINE throws here.
    val ddlInfo = new ClickHouseTableDdlInfo(ddl)
    ClickHouseTable.Clauses(uniqueKey = ClickHouseTable.Clause(Seq(ddlInfo.exprUniqueKey).filter(_.nonEmpty)))
  }
}

object ClickHouseTable {

  sealed trait TableType extends Serializable

  case object CnchTableType extends TableType

  final case class Clause(rawKey: Seq[String])

  final case class Clauses(uniqueKey: Clause)

}
