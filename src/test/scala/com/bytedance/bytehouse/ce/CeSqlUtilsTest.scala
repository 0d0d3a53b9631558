/*
 * Checks the SQL that reads a table definition from system.tables. Names become quoted literals,
 * with an inner quote escaped by a backslash, and a given column list replaces the default
 * columns.
 */
package com.bytedance.bytehouse.ce

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CeSqlUtilsTest {

  @Test
  def tableDefinitionQuotesNamesAsLiterals(): Unit = {
    assertEquals(
      "SELECT uuid, partition_key, sorting_key, primary_key, sampling_key, create_table_query " +
        "FROM system.tables WHERE database = 'db' AND name = 'it\\'s'",
      CeSqlUtils.sqlGetTableDefinition("db", "it's"))
    assertEquals(
      "SELECT name, engine FROM system.tables WHERE database = 'db' AND name = 't'",
      CeSqlUtils.sqlGetTableDefinition("db", "t", Array("name", "engine")))
  }
}
