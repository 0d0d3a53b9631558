package com.bytedance.bytehouse.commons

object Preconditions {

  def checkNonBlank(str: String): String = {
    require(str.nonBlank, "Argument cannot be null or blank")
    str
  }

}
