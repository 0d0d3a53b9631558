/*
 * Declares op, which takes a preparation step and a function over R.
 */
package com.bytedance.bytehouse.commons

trait CallByLambdaOperable0[R] {

  def op[T](prepare: R => Unit)(f: R => T): T

}
