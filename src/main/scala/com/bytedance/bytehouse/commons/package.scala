package com.bytedance.bytehouse

package object commons {

  implicit class StringOps(val str: String) extends AnyVal {

    /**
     * A SQL string literal: backslashes and single quotes escaped, then wrapped in single quotes.
     */
    def nonBlank: Boolean = str != null && str.trim.nonEmpty

    def singleQuoted: String = s"'${str.replace("\\", "\\\\").replace("'", "\\'")}'"
  }

}
