/*
 * Adds pipe, its alias |>, and tap to any value. tap runs a function only for its effect and
 * returns the value itself.
 */
package com.bytedance.bytehouse.commons

import scala.language.implicitConversions

object ChainingOps {

  implicit def scalaUtilChainingOps[A](a: A): ChainingOps[A] = new ChainingOps(a)

  final class ChainingOps[A](private val self: A) extends AnyVal {

    def pipe[B](f: A => B): B = f(self)

    def |>[B](f: A => B): B = f(self)

    def tap[U](f: A => U): A = {
      f(self)
      self
    }
  }

}
