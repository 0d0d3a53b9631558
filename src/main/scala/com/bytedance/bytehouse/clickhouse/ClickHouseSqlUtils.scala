package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.WhereClauseSetting
import com.bytedance.bytehouse.table.SqlUtilsBase

object ClickHouseSqlUtils extends SqlUtilsBase {

  def sqlSelect(fieldNames: Array[String],
                dbName: String,
                tableName: String,
                whereClauseSettings: WhereClauseSetting): String = {
    val where = if (whereClauseSettings.isEmpty) "" else s" WHERE ${whereClauseSettings.sql}"
    s"SELECT ${selectList(fieldNames)} FROM $dbName.$tableName$where"
  }

}
