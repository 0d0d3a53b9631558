/*
 * Gives Java callers immutable builders for CNCH sink functions. Each with-method returns a new
 * Insert carrying the changed schema, config or user DML. build wraps the matching
 * CnchShardOutputFormat in a CnchSinkFunction, and the Upsert builder takes its sink mode
 * implicitly and passes it on.
 */
package com.bytedance.bytehouse.flink.connector.cnch.api.java

import com.bytedance.bytehouse.commons.JavaDurationOps
import com.bytedance.bytehouse.flink.connector.cnch.{CnchConfig, CnchShardOutputFormat, CnchSinkFunction}
import com.bytedance.bytehouse.flink.table.RowKindUtils.SinkMode
import com.bytedance.bytehouse.flink.table.jdbc.JdbcStatementBuilder
import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType

object CnchSinkFunctionBuilder {

  val dummyTableSchema: ResolvedSchema = ResolvedSchema.of()

  final class Insert(schema: ResolvedSchema, config: CnchConfig, dml: Option[(String, JdbcStatementBuilder)] = None) {

    /**
     * A schema from columns keeps any primary key unset; the names-and-types form builds physical
     * columns only.
     */
    def withSchema(columns: java.util.List[Column]): Insert = new Insert(ResolvedSchema.of(columns), config, dml)

    def withSchema(names: java.util.List[String], types: java.util.List[DataType]): Insert =
      new Insert(ResolvedSchema.physical(names, types), config, dml)

    /**
     * The Java duration is converted to the Scala duration CnchConfig stores; the rest of the
     * config is unchanged.
     */
    def withFlushInterval(interval: java.time.Duration): Insert =
      new Insert(schema, config.copy(flushInterval = interval.asScala), dml)

    /**
     * With a user DML the format runs this SQL and the builder binds each record, whatever its row
     * kind, in place of the generated insert.
     */
    def withUserDefinedDml(sql: String, statementBuilder: JdbcStatementBuilder): Insert =
      new Insert(schema, config, Some(sql -> statementBuilder))

    def build(): CnchSinkFunction.Insert[RowData] =
      new CnchSinkFunction.Insert(new CnchShardOutputFormat.Insert[RowData](config, schema, dml))
  }

  final class Upsert(schema: ResolvedSchema, config: CnchConfig)(implicit sinkMode: SinkMode) {

    def build(): CnchSinkFunction.Upsert[RowData] =
      new CnchSinkFunction.Upsert(new CnchShardOutputFormat.Upsert[RowData](config, schema, sinkMode))
  }

}
