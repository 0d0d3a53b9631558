package com.bytedance.bytehouse.clickhouse

object ClickHouseExpr {

  private val StringLiteral = """'(?:[^'\\]|\\.)*'""".r

  // A back-quoted name, or a bare identifier that is not a function name nor part of a number.
  private val Variable = """`([^`]+)`|(?<![\w.])([A-Za-z_][A-Za-z0-9_.]*)(\s*\()?""".r

  def extractVariables(expr: String): Seq[String] = {
    Variable
      .findAllMatchIn(StringLiteral.replaceAllIn(expr, " "))
      .flatMap { m =>
        Option(m.group(1)).orElse(Option(m.group(2)).filter(_ => m.group(3) == null))
      }
      .toList
      .distinct
  }

}
