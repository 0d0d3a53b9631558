package com.bytedance.bytehouse.commons

object Preconditions {

  def checkNonBlank(str: String): String = {
    require(str.nonBlank, "Argument cannot be null or blank")
    str
  }

  def checkArgument[T](value: T, predicate: T => Boolean): T = {
    require(predicate(value), s"Illegal argument: $value")
    value
  }

  // Lets an untyped lambda such as `_ > 0` check an Int.
  def checkArgument(value: Int, predicate: Int => Boolean): Int = checkArgument[Int](value, predicate)

}
