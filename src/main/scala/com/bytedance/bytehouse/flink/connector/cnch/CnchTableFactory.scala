/*
 * Registers the connector under the identifier "cnch" as a Flink dynamic table factory for both
 * sinks and sources. Database and table name are required, and every other option of
 * CnchConfigOptions is declared optional. FactoryUtil's validate can therefore reject unknown keys
 * and missing required ones before a CnchConfig is built.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import scala.collection.JavaConverters._

import org.apache.flink.configuration.ConfigOption
import org.apache.flink.table.connector.sink.DynamicTableSink
import org.apache.flink.table.connector.source.DynamicTableSource
import org.apache.flink.table.factories.{DynamicTableFactory, DynamicTableSinkFactory, DynamicTableSourceFactory, FactoryUtil}

class CnchTableFactory extends DynamicTableSinkFactory with DynamicTableSourceFactory {

  override val factoryIdentifier: String = CnchTableFactory.Identifier

  override def requiredOptions(): java.util.Set[ConfigOption[_]] =
    Set[ConfigOption[_]](CnchConfigOptions.database, CnchConfigOptions.table).asJava

  override def optionalOptions(): java.util.Set[ConfigOption[_]] =
    (CnchConfigOptions.options -- requiredOptions().asScala).asJava

  override def createDynamicTableSink(context: DynamicTableFactory.Context): DynamicTableSink =
    new CnchTableSink(context.getCatalogTable.getResolvedSchema, configOf(context))

  override def createDynamicTableSource(context: DynamicTableFactory.Context): DynamicTableSource =
    new CnchTableSource(context.getCatalogTable.getResolvedSchema, configOf(context))

  /**
   * Sink and source share this path, so both accept the same option set and fail the same way on
   * invalid options.
   */
  protected def configOf(context: DynamicTableFactory.Context): CnchConfig = {
    val helper = FactoryUtil.createTableFactoryHelper(this, context)
    helper.validate()
    CnchConfig.fromOptions(helper.getOptions)
  }
}

object CnchTableFactory {
  final val Identifier = "cnch"
}
