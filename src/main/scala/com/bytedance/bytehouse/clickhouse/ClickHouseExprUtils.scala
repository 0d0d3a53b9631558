package com.bytedance.bytehouse.clickhouse

object ClickHouseExprUtils {

  private val Tuple = """(?s)(?:tuple)?\s*\((.*)\)""".r

  /**
   * The operands of a key expression: "(a, toDate(b))" and "tuple(a, toDate(b))" give a and
   * toDate(b); any other expression gives itself.
   */
  def getOperands(expr: String): Seq[String] = expr.trim match {
    case Tuple(operands) => AbstractClickHouseTableDdlInfo.splitTopLevel(operands, ',').filter(_.nonEmpty)
    case single => Seq(single)
  }

}
