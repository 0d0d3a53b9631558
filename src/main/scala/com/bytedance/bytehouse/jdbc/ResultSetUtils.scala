/*
 * Reads every remaining row of a result set into a list through a parser, with parsers that take
 * named columns as strings.
 */
package com.bytedance.bytehouse.jdbc

import java.sql.ResultSet

object ResultSetUtils {

  trait ResultSetParser[T] {
    def parse(rs: ResultSet): T
  }

  implicit class ResultSetOps(val rs: ResultSet) extends AnyVal {

    def parsedBy[T](parser: ResultSetParser[T]): Seq[T] =
      // next() moves the cursor before parse reads the row, and toList reads every row at once,
      // before the caller can close the result set.
      Iterator.continually(rs).takeWhile(_.next()).map(parser.parse).toList
  }

  object ValueStringParsers {

    final case class Row(columnNames: Array[String]) extends ResultSetParser[Seq[String]] {
      override def parse(rs: ResultSet): Seq[String] = columnNames.map(rs.getString).toSeq
    }

    final case class KeyValueColumns(columns: (String, String)) extends ResultSetParser[(String, String)] {
      /**
       * Per JDBC, a SQL NULL column comes back as a null string.
       */
      override def parse(rs: ResultSet): (String, String) = rs.getString(columns._1) -> rs.getString(columns._2)
    }
  }

}
