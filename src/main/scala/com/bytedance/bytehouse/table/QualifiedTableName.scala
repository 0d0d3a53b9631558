/*
 * Database and table pair that prints as db.table, with no quoting.
 */
package com.bytedance.bytehouse.table

final case class QualifiedTableName(dbName: String, tableName: String) {

  override def toString: String = s"$dbName.$tableName"
}
