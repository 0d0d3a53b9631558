/*
 * Type aliases for lazily supplied connections and statements, which the octopus classes
 * implement.
 */
package com.bytedance.bytehouse

import java.sql.{Connection, Statement}

package object jdbc {

  type LazyConnection = () => Connection

  type LazyStatement = () => Statement

}
