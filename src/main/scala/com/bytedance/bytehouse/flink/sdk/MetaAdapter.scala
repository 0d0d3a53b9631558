/*
 * Holds a mapping entry that turns an external property name into its Flink option key.
 */
package com.bytedance.bytehouse.flink.sdk

import org.apache.flink.configuration.ConfigOption

object MetaAdapter {

  final case class MappingEntry(externalName: String, option: ConfigOption[_]) {
    def fromExternalToInternal(): (String, String) = externalName -> option.key()
  }

}
