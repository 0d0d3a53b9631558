/*
 * Runs f on a resource and closes it if non-null, even when f throws; apply wraps the outcome in a
 * Try.
 */
package com.bytedance.bytehouse.commons

import scala.util.Try

object Using {

  def apply[R <: AutoCloseable, A](r: => R)(f: R => A): Try[A] = Try(resource(r)(f))

  def resource[R <: AutoCloseable, A](r: R)(f: R => A): A = {
    try f(r)
    finally if (r != null) r.close()
  }

}
