/*
 * Java-facing entry point that builds a RowData sink function from caller-supplied SQL and a
 * statement builder, turning connection and execution options into a Cnch config first.
 */
package com.bytedance.bytehouse.flink.connector.cnch.api.java

import org.apache.flink.table.data.RowData

import com.bytedance.bytehouse.flink.table.jdbc.JdbcStatementBuilder
import com.bytedance.bytehouse.flink.connector.cnch.CnchSinkFunction
import com.bytedance.bytehouse.commons.ChainingOps._

object CnchSink {

  // FIXME: Use a decent impl instead of reusing DML builder.
  def sink(
      sql: String,
      statementBuilder: JdbcStatementBuilder,
      executionOptions: JdbcExecutionOptions,
      connectionOptions: JdbcConnectionOptions
  ): CnchSinkFunction[RowData] =
    // The config passes through executionOptions.patch, and the result is the second Insert
    // constructor argument, paired with dummyTableSchema, since the user DML defines the columns.
    connectionOptions
      .toCnchConfig()
      .pipe(executionOptions.patch)
      .pipe(
        new CnchSinkFunctionBuilder.Insert(CnchSinkFunctionBuilder.dummyTableSchema, _)
          .withUserDefinedDml(sql, statementBuilder)
          .build()
      )

}
