/*
 * Gathers by reflection each public no-argument method that returns a ConfigOption and invokes it;
 * being lazy, it runs after the object's vals are set.
 */
package com.bytedance.bytehouse.flink.configuration

import org.apache.flink.configuration.ConfigOption

trait ConfigOptionsLike {

  lazy val options: Set[ConfigOption[_]] = getClass.getMethods.toSet
    .filter(method => method.getParameterCount == 0 && classOf[ConfigOption[_]].isAssignableFrom(method.getReturnType))
    .map(_.invoke(this).asInstanceOf[ConfigOption[_]])

}
