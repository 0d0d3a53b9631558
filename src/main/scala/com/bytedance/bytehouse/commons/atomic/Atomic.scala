/*
 * Wraps an AtomicBoolean in a serializable flag that offers only a read and compare-and-set.
 * Atomic(true) makes a flag that starts as true.
 */
package com.bytedance.bytehouse.commons.atomic

import java.util.concurrent.atomic.AtomicBoolean

object Atomic {

  def apply(initial: Boolean): AtomicFlag = new AtomicFlag(initial)

  final class AtomicFlag(initial: Boolean) extends Serializable {

    private val underlying = new AtomicBoolean(initial)

    def apply(): Boolean = underlying.get()

    def compareAndSet(expect: Boolean, update: Boolean): Boolean = underlying.compareAndSet(expect, update)
  }

}
