package com.bytedance.bytehouse.commons

/**
 * A resource that runs lambdas on itself: first a preparation, then the operation whose result it
 * gives.
 */
trait CallByLambdaOperable0[R] {

  def op[T](prepare: R => Unit)(f: R => T): T

}
