/*
 * Mixed into a sink configuration to decide how rows are written and to extend the column list
 * used for updates. getSinkMode settles the sink mode by precedence: the upsert switch, then an
 * explicit mode name, then a mode inferred from the upstream changelog, then the caller's default,
 * and finally Insert.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.commons.ChainingOps.scalaUtilChainingOps
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import org.apache.flink.calcite.shaded.com.google.common.collect.ImmutableSet
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.ChangelogMode
import org.apache.flink.types.RowKind

trait ClickHouseSinkConfigLike {
  val sinkMode: Option[String]
  val isUpsert: Boolean
  val providedUpdateColumns: Option[String]
  val sinkDataValidationMode: String

  val isPartialUpsertIgnoreNull: Boolean

  val logRecordsIn: Boolean
  val logRecordsOut: Boolean

  @transient
  private lazy val log = org.apache.logging.log4j.LogManager.getLogger(this.getClass)

  /**
   * Both by-name arguments are evaluated only when reached, so upstreamChangelogMode runs only
   * when isUpsert is false and no sinkMode is set, and default runs only when that also yields
   * None.
   */
  def getSinkMode(upstreamChangelogMode: => Option[ChangelogMode], schema: ResolvedSchema, default: => Option[SinkMode]): SinkMode = if (isUpsert) {
    SinkMode.Upsert(schema)
  } else {
    sinkMode match {
      case Some(providedSinkMode) =>
        SinkMode(providedSinkMode, schema)
      case None =>
        upstreamChangelogMode match {
          case Some(changelogMode) =>
            inferSinkModeFromChangelogMode(changelogMode, schema).tap(inferredSinkMode => log.info(s"Inferred sink mode from upstream changelog mode: $changelogMode -> $inferredSinkMode"))
          case None =>
            default getOrElse SinkMode.Insert
        }
    }
  }

  /**
   * Changelog modes are compared as exact sets of row kinds, so INSERT plus DELETE, for example,
   * matches no case and throws.
   */
  private def inferSinkModeFromChangelogMode(changelogMode: ChangelogMode, schema: ResolvedSchema): SinkMode = {
    changelogMode match {
      case mode if mode == ChangelogMode.insertOnly() =>
        SinkMode.Insert
      case mode if mode == ChangelogMode.upsert() =>
        SinkMode.Upsert(schema)
      case mode if mode == ChangelogMode.all() =>
        SinkMode.UpsertAll(schema)
      case mode if mode.containsOnly(RowKind.DELETE) =>
        SinkMode.DeleteOnly
      case mode if (mode.getContainedKinds == ImmutableSet.builder[RowKind]().add(RowKind.INSERT, RowKind.UPDATE_AFTER).build()) =>
        SinkMode.UpsertNoDelete(schema)
      case mode if (mode.getContainedKinds == ImmutableSet.builder[RowKind]().add(RowKind.INSERT, RowKind.UPDATE_BEFORE, RowKind.UPDATE_AFTER).build()) =>
        SinkMode.UpsertAllNoDelete(schema)
      case mode =>
        throw new IllegalArgumentException(s"Unknown changelog mode for sink mode inference: $mode")
    }
  }

  @transient
  lazy val resolvedSinkDataValidationMode: SinkDataValidationMode = SinkDataValidationMode.parse(sinkDataValidationMode)

  /**
   * For example, provided "c,d" with origin "a,b" gives "a,b,c,d", and with a blank origin it
   * gives "c,d" alone, so no leading comma appears.
   */
  final def appendUpdateColumnsIfExists(originUpdateColumns: String): String = providedUpdateColumns match {
    case None =>
      originUpdateColumns
    case Some(segmentToAppend) =>
      if (originUpdateColumns.trim.isEmpty) {
        segmentToAppend
      } else {
        s"$originUpdateColumns,$segmentToAppend"
      }
  }

}
