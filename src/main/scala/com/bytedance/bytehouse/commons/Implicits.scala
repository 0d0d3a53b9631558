/*
 * Lets a Try give its value or throw an exception built from its failure cause.
 */
package com.bytedance.bytehouse.commons

import scala.util.{Failure, Success, Try}

object Implicits {

  implicit class TryOps[T](val t: Try[T]) extends AnyVal {

    def getOrElseThrow(f: Throwable => Throwable): T = t match {
      case Success(value) => value
      case Failure(cause) => throw f(cause)
    }
  }

}
