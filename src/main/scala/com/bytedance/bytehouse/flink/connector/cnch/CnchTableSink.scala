/*
 * Chooses how CNCH rows are written and builds the matching Flink sink function. The sink mode is
 * resolved once, on first use, from the config, the upstream changelog mode, the schema and a
 * fallback that reads the table's DDL. getSinkRuntimeProvider then builds either an insert or an
 * upsert sink function for that mode and wraps it in a provider.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.flink.connector.clickhouse.ClickHouseTableSinkLike
import com.bytedance.bytehouse.flink.connector.cnch.api.java.CnchSinkFunctionBuilder
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.sink.DynamicTableSink
import org.apache.flink.table.data.RowData
import org.apache.logging.log4j.LogManager

import scala.util.{Failure, Success}

class CnchTableSink(
  protected override val schema: ResolvedSchema,
  protected override val config: CnchConfig
) extends ClickHouseTableSinkLike {
  override val asSummaryString: String = "CNCH Table Sink"

  @transient
  private lazy val log = LogManager.getLogger(getClass)

  @transient
  private implicit lazy val sinkMode: SinkMode = {
    config.getSinkMode(getUpstreamChangelogMode, schema, inferSinkModeFromDdl).tap { sm =>
      log.info(s"Sink mode: ${sm.typeName}")
    }
  }

  /**
   * The client allows one retry at most. A DDL with a unique key clause gives Upsert over this
   * schema, and any other DDL gives Insert. A failure is logged and turned into None rather than
   * thrown.
   */
  private def inferSinkModeFromDdl(): Option[SinkMode] = {
    Using(new ByteHouseCdwClient(config)) { bhCli =>
      bhCli.setMaxRetries(1)
      val ddlInfo = bhCli.getCachedTableDdlInfo(config.database, config.tableName)
      if (ddlInfo.optionalClauseUniqueKey().isPresent) {
        SinkMode.Upsert(schema)
      } else {
        SinkMode.Insert
      }
    } match {
      case Success(inferredSinkMode) =>
        log.info(s"Inferred sink mode from DDL: $inferredSinkMode")
        Some(inferredSinkMode)
      case Failure(ex) =>
        log.error("Failed to infer sink mode from DDL", ex)
        None
    }
  }

  override def getSinkRuntimeProvider(ctx: DynamicTableSink.Context): DynamicTableSink.SinkRuntimeProvider = {
    val sinkFunction: CnchSinkFunction[RowData] =
      sinkMode match {
        case SinkMode.Insert =>
          new CnchSinkFunctionBuilder.Insert(schema, config).build()
        case _: SinkMode.UpsertLike =>
          new CnchSinkFunctionBuilder.Upsert(schema, config).build()
        // Modes that are neither Insert nor UpsertLike fail when the sink is planned, not later at
        // runtime.
        case unknownSinkMode =>
          throw new IllegalArgumentException(s"Unsupported sink mode: $unknownSinkMode")
      }
    sinkFunctionProviderOf(sinkFunction)
  }

  /**
   * The copy shares schema and config but resolves its own sink mode on first use.
   */
  override def copy(): DynamicTableSink = new CnchTableSink(schema, config)
}
