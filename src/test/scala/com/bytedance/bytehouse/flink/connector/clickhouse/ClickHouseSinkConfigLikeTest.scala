/*
 * Exercises three parts of ClickHouseSinkConfigLike: sink-mode resolution, appending extra update
 * columns, and parsing the validation mode. It does so through a small case class that supplies
 * only the fields these methods read. getSinkMode is called with each mix of upsert flag, mode
 * name, changelog mode and fallback mode, and the first test pins the precedence among them.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import org.apache.flink.table.connector.ChangelogMode
import org.apache.flink.types.RowKind
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows}
import org.junit.jupiter.api.Test

class ClickHouseSinkConfigLikeTest {

  private val schema = ResolvedSchema.of(Column.physical("id", DataTypes.INT().notNull()))

  /**
   * The defaults describe a plain config, with no upsert flag, no named mode, no extra update
   * columns and validation "none". Each test therefore overrides only the field it checks.
   */
  private case class Config(
      isUpsert: Boolean = false,
      sinkMode: Option[String] = None,
      providedUpdateColumns: Option[String] = None,
      sinkDataValidationMode: String = "none")
      extends ClickHouseSinkConfigLike {
    val isPartialUpsertIgnoreNull = false
    val logRecordsIn = false
    val logRecordsOut = false
  }

  /**
   * Builds a ChangelogMode holding exactly the given row kinds. For example,
   * modeOf(RowKind.DELETE) yields a delete-only changelog.
   */
  private def modeOf(kinds: RowKind*): ChangelogMode = kinds.foldLeft(ChangelogMode.newBuilder())(_ addContainedKind _).build()

  /**
   * Resolves the sink mode from the changelog alone, with no flag, no name and no fallback set.
   */
  private def inferred(changelogMode: ChangelogMode): SinkMode = Config().getSinkMode(Some(changelogMode), schema, None)

  @Test
  def sinkModeFollowsFlagThenNameThenChangelogThenDefault(): Unit = {
    // The upsert flag wins over the name: sinkMode "insert" is ignored when isUpsert is true.
    assertEquals(SinkMode.Upsert(schema), Config(isUpsert = true, sinkMode = Some("insert")).getSinkMode(None, schema, None))
    // A named mode wins over the changelog: an insert-only changelog still gives UpsertAll when
    // the name is "UPSERT_ALL".
    assertEquals(SinkMode.UpsertAll(schema), Config(sinkMode = Some("UPSERT_ALL")).getSinkMode(Some(ChangelogMode.insertOnly()), schema, None))
    assertEquals(SinkMode.Insert, inferred(ChangelogMode.insertOnly()))
    assertEquals(SinkMode.Upsert(schema), inferred(ChangelogMode.upsert()))
    assertEquals(SinkMode.UpsertAll(schema), inferred(ChangelogMode.all()))
    assertEquals(SinkMode.DeleteOnly, inferred(modeOf(RowKind.DELETE)))
    // UPDATE_AFTER with INSERT, but with no UPDATE_BEFORE and no DELETE, maps to UpsertNoDelete.
    // Adding UPDATE_BEFORE, as in the next case, gives UpsertAllNoDelete instead.
    assertEquals(SinkMode.UpsertNoDelete(schema), inferred(modeOf(RowKind.UPDATE_AFTER, RowKind.INSERT)))
    assertEquals(SinkMode.UpsertAllNoDelete(schema), inferred(modeOf(RowKind.INSERT, RowKind.UPDATE_BEFORE, RowKind.UPDATE_AFTER)))
    // With no flag, name or changelog, the supplied fallback is returned. Without a fallback,
    // Insert is the default.
    assertEquals(SinkMode.DeleteOnly, Config().getSinkMode(None, schema, Some(SinkMode.DeleteOnly)))
    assertEquals(SinkMode.Insert, Config().getSinkMode(None, schema, None))
  }

  @Test
  def rejectsUnknownSinkModeAndChangelogMix(): Unit = {
    assertThrows(classOf[IllegalArgumentException], () => Config(sinkMode = Some("merge")).getSinkMode(None, schema, None))
    // INSERT mixed with DELETE and no update kinds matches no mode, so it is rejected.
    assertThrows(classOf[IllegalArgumentException], () => inferred(modeOf(RowKind.INSERT, RowKind.DELETE)))
  }

  @Test
  def appendsProvidedUpdateColumnsAndParsesValidationMode(): Unit = {
    assertEquals("a,b", Config().appendUpdateColumnsIfExists("a,b"))
    assertEquals("a,b,c", Config(providedUpdateColumns = Some("c")).appendUpdateColumnsIfExists("a,b"))
    // A blank base list is dropped rather than leaving a leading comma, so the result is just "c".
    assertEquals("c", Config(providedUpdateColumns = Some("c")).appendUpdateColumnsIfExists(" "))
    // "THROW" resolves to SinkDataValidationMode.Throw, while an unknown name such as "strict"
    // throws IllegalArgumentException.
    assertEquals(SinkDataValidationMode.Throw, Config(sinkDataValidationMode = "THROW").resolvedSinkDataValidationMode)
    assertThrows(classOf[IllegalArgumentException], () => Config(sinkDataValidationMode = "strict").resolvedSinkDataValidationMode)
  }
}
