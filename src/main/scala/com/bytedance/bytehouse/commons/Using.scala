package com.bytedance.bytehouse.commons

/**
 * Loan pattern: the resource is closed once the function is done with it, whether it returns or
 * throws.
 */
object Using {

  def resource[R <: AutoCloseable, A](r: R)(f: R => A): A = {
    try f(r)
    finally if (r != null) r.close()
  }

}
