/*
 * A single-method builder that produces a T from build().
 */
package com.bytedance.bytehouse.commons

trait Builder0[T] {
  def build(): T
}
