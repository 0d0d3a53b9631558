/*
 * Connects CNCH tables to the shared ClickHouse table-source base by supplying three factories: a
 * scan source, a synchronous lookup function and an asynchronous lookup function. The base class
 * decides which factory to call and passes in the config and the field metadata. Each factory
 * builds its object from those arguments and ignores the planner context.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.flink.api.connector.source.AbstractSource
import com.bytedance.bytehouse.flink.connector.clickhouse.AbstractClickHouseTableSource
import com.bytedance.bytehouse.flink.connector.cnch.source.CnchSource
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.source.{DynamicTableSource, LookupTableSource, ScanTableSource}
import org.apache.flink.table.data.RowData
import org.apache.flink.table.functions.{AsyncLookupFunction, LookupFunction}
import org.apache.flink.table.types.DataType

final class CnchTableSource(
  protected override val schema: ResolvedSchema,
  protected override val config: CnchConfig
) extends AbstractClickHouseTableSource[CnchConfig] {
  override val asSummaryString: String = "CNCH Table Source"

  override protected def getScanSource(
    ctx: ScanTableSource.ScanContext,
    config: CnchConfig,
    producedType: TypeInformation[RowData]
  ): AbstractSource[RowData, _, _] = {
    // The scan reads with the schema held by this source, together with the config and produced
    // type passed in by the base class.
    new CnchSource(schema, config, producedType)
  }

  override protected def getLookupFunction(
    ctx: LookupTableSource.LookupContext,
    config: CnchConfig,
    fieldNames: Array[String],
    fieldTypes: Array[DataType],
    keyNames: Array[String]
  ): LookupFunction = {
    // Lookups resolve rows by keyNames, and results carry fieldNames and fieldTypes.
    new CnchLookupFunction.Sync(config, fieldNames, fieldTypes, keyNames)
  }

  override protected def getAsyncLookupFunction(
    ctx: LookupTableSource.LookupContext,
    config: CnchConfig,
    fieldNames: Array[String],
    fieldTypes: Array[DataType],
    keyNames: Array[String]
  ): AsyncLookupFunction = {
    // When batch lookup is set in the config, the async function groups keys into batches.
    // Otherwise each key is looked up on its own.
    if (config.isBatchLookup) {
      new CnchLookupFunction.AsyncBatch(config, fieldNames, fieldTypes, keyNames)
    } else {
      new CnchLookupFunction.Async(config, fieldNames, fieldTypes, keyNames)
    }
  }

  /**
   * A fresh instance over the same schema and config.
   */
  override def copy(): DynamicTableSource = new CnchTableSource(schema, config)
}
