/*
 * Builds the runtime providers for a table source. Scans go through a subclass-supplied source
 * typed with the schema's physical row type. Lookups turn the planner's key indices into column
 * names, then hand the subclass's sync and async functions to one provider, adding a partial cache
 * only when a maximum row count is configured.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import scala.collection.JavaConverters._

import com.bytedance.bytehouse.commons.ScalaDurationOps
import com.bytedance.bytehouse.flink.api.connector.source.AbstractSource
import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.connector.ChangelogMode
import org.apache.flink.table.connector.source.lookup.cache.{DefaultLookupCache, LookupCache}
import org.apache.flink.table.connector.source.lookup.{AsyncLookupFunctionProvider, LookupFunctionProvider, PartialCachingAsyncLookupProvider, PartialCachingLookupProvider}
import org.apache.flink.table.connector.source.{LookupTableSource, ScanTableSource, SourceProvider}
import org.apache.flink.table.data.RowData
import org.apache.flink.table.functions.{AsyncLookupFunction, LookupFunction}
import org.apache.flink.table.types.DataType

/**
 * A table read whole, or looked up by key. Both the sync and the async lookup function are
 * offered, so that the planner (and a LOOKUP hint) chooses; Flink's cache keeps lookupCacheMaxRows
 * rows when set.
 */
trait AbstractClickHouseTableSource[C <: ClickHouseSourceConfigLike] extends ScanTableSource with LookupTableSource {

  protected val schema: ResolvedSchema

  protected val config: C

  protected def getScanSource(ctx: ScanTableSource.ScanContext, config: C, producedType: TypeInformation[RowData]): AbstractSource[RowData, _, _]

  protected def getLookupFunction(ctx: LookupTableSource.LookupContext, config: C, fieldNames: Array[String],
                                  fieldTypes: Array[DataType], keyNames: Array[String]): LookupFunction

  protected def getAsyncLookupFunction(ctx: LookupTableSource.LookupContext, config: C, fieldNames: Array[String],
                                       fieldTypes: Array[DataType], keyNames: Array[String]): AsyncLookupFunction

  /**
   * Rows leave this source as inserts only, never as updates or deletes.
   */
  override def getChangelogMode: ChangelogMode = ChangelogMode.insertOnly()

  override def getScanRuntimeProvider(ctx: ScanTableSource.ScanContext): ScanTableSource.ScanRuntimeProvider =
    SourceProvider.of(getScanSource(ctx, config, ctx.createTypeInformation[RowData](schema.toPhysicalRowDataType)))

  override def getLookupRuntimeProvider(ctx: LookupTableSource.LookupContext): LookupTableSource.LookupRuntimeProvider = {
    val fieldNames = schema.getColumnNames.asScala.toArray
    val fieldTypes = schema.getColumnDataTypes.asScala.toArray
    // Each key is an index path into the row and only its first index is used: with columns (id,
    // name, age) and keys [[2], [0]], the key names are (age, id).
    val keyNames = ctx.getKeys.map(key => fieldNames(key.head))
    // These are declared as defs, so every create call on the provider builds a new function
    // instance.
    def sync = getLookupFunction(ctx, config, fieldNames, fieldTypes, keyNames)
    def async = getAsyncLookupFunction(ctx, config, fieldNames, fieldTypes, keyNames)
    // With no row limit, lookupCacheTtl is ignored. When a limit is set, missing keys are cached
    // unless lookupCacheSkipMissingKey is set.
    config.lookupCacheMaxRows.map { maxRows =>
      val builder = DefaultLookupCache.newBuilder().maximumSize(maxRows).cacheMissingKey(!config.lookupCacheSkipMissingKey)
      // With a TTL, entries expire a fixed time after they are written; without one, only the size
      // bound evicts them.
      config.lookupCacheTtl.fold(builder)(ttl => builder.expireAfterWrite(ttl.asJava)).build()
    }.fold[LookupTableSource.LookupRuntimeProvider](
      new LookupFunctionProvider with AsyncLookupFunctionProvider {
        override def createLookupFunction(): LookupFunction = sync
        override def createAsyncLookupFunction(): AsyncLookupFunction = async
      }) { lookupCache =>
      new PartialCachingLookupProvider with PartialCachingAsyncLookupProvider {
        override def createLookupFunction(): LookupFunction = sync
        override def createAsyncLookupFunction(): AsyncLookupFunction = async
        override def getCache: LookupCache = lookupCache
      }
    }
  }
}
