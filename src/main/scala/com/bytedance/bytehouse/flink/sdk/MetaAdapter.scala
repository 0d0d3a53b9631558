package com.bytedance.bytehouse.flink.sdk

import org.apache.flink.configuration.ConfigOption

object MetaAdapter {

  /**
   * A property name as users write it outside Flink, paired with the option it stands for.
   */
  final case class MappingEntry(externalName: String, option: ConfigOption[_]) {
    def fromExternalToInternal(): (String, String) = externalName -> option.key()
  }

}
