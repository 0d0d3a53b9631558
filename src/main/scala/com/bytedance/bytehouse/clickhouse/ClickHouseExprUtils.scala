/*
 * Splits a tuple expression, written tuple(a, b) or (a, b), into its top-level operands; any other
 * expression is returned as the only operand.
 */
package com.bytedance.bytehouse.clickhouse

object ClickHouseExprUtils {

  private val Tuple = """(?s)(?:tuple)?\s*\((.*)\)""".r

  def getOperands(expr: String): Seq[String] = expr.trim match {
    case Tuple(operands) => AbstractClickHouseTableDdlInfo.splitTopLevel(operands, ',').filter(_.nonEmpty)
    case single => Seq(single)
  }

}
