// Part of the stand-in CNCH server: an H2 trigger that writes each change of a table into its
// binlog, the table the trigger is named after, which holds the same columns, then the change's
// kind as the byte of Flink's RowKind (0 +I, 1 -U, 2 +U, 3 -D) and its sequence number.
package com.bytedance.bytehouse.stubs

import java.sql.Connection

import org.h2.api.Trigger

final class BinlogTrigger extends Trigger {

  private var binlog = ""

  override def init(conn: Connection, schemaName: String, triggerName: String, tableName: String, before: Boolean, kind: Int): Unit =
    binlog = s""""$schemaName"."$triggerName""""

  override def fire(conn: Connection, oldRow: Array[AnyRef], newRow: Array[AnyRef]): Unit = {
    def log(row: Array[AnyRef], kind: Int): Unit = {
      val statement = conn.prepareStatement(s"INSERT INTO $binlog VALUES (${row.map(_ => "?").mkString(", ")}, ?, DEFAULT)")
      (row :+ Int.box(kind)).zipWithIndex.foreach { case (value, index) => statement.setObject(index + 1, value) }
      statement.executeUpdate()
    }
    if (oldRow != null) log(oldRow, if (newRow == null) 3 else 1)
    if (newRow != null) log(newRow, if (oldRow == null) 0 else 2)
  }
}
