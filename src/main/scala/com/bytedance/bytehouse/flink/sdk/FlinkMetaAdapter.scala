/*
 * Pairs an external property name with a Flink config option as one mapping entry.
 */
package com.bytedance.bytehouse.flink.sdk

import org.apache.flink.configuration.ConfigOption

object FlinkMetaAdapter {

  def mapping(externalName: String, option: ConfigOption[_]): MetaAdapter.MappingEntry =
    MetaAdapter.MappingEntry(externalName, option)

}
