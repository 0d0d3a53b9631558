/*
 * Column name and type pairs of a table, with helpers to list them and to pick some columns.
 */
package com.bytedance.bytehouse.table

object TableSchema {

  final case class BasicTableSchema(columns: Seq[(String, String)])

  implicit class BasicTableSchemaOps(val schema: BasicTableSchema) extends AnyVal {

    def columnNames: Seq[String] = schema.columns.map(_._1)

    def columnTypes: Seq[String] = schema.columns.map(_._2)

    /**
     * The result follows the order of names, not of the table. An empty list keeps every column,
     * and an unknown name throws.
     */
    def filterByColumnNames(names: Seq[String]): BasicTableSchema =
      if (names.isEmpty) schema
      else BasicTableSchema(names.map(name => schema.columns.find(_._1 == name)
        .getOrElse(throw new IllegalArgumentException(s"No column $name in table schema"))))
  }

}
