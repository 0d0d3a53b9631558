package com.bytedance.bytehouse.commons

import scala.language.implicitConversions

/**
 * Scala 2.13's scala.util.chaining for 2.12.
 */
object ChainingOps {

  implicit def scalaUtilChainingOps[A](a: A): ChainingOps[A] = new ChainingOps(a)

  final class ChainingOps[A](private val self: A) extends AnyVal {

    def tap[U](f: A => U): A = {
      f(self)
      self
    }
  }

}
