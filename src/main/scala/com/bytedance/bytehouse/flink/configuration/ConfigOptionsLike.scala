package com.bytedance.bytehouse.flink.configuration

import org.apache.flink.configuration.ConfigOption

/**
 * Base of the objects that declare a connector's options; `options` lists every one they declare.
 */
trait ConfigOptionsLike {

  lazy val options: Set[ConfigOption[_]] = getClass.getMethods.toSet
    .filter(method => method.getParameterCount == 0 && classOf[ConfigOption[_]].isAssignableFrom(method.getReturnType))
    .map(_.invoke(this).asInstanceOf[ConfigOption[_]])

}
