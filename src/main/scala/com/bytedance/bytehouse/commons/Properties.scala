/*
 * Names a string-to-string map type for properties, with an empty value.
 */
package com.bytedance.bytehouse.commons

object Properties {

  type PropertiesType = Map[String, String]

  object PropertiesType {
    def empty: PropertiesType = Map.empty
  }

}
