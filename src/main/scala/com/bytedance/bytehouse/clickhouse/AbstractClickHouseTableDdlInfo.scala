package com.bytedance.bytehouse.clickhouse

import java.util.{Optional => JOption}

/**
 * Parses a MergeTree-family CREATE TABLE statement: the engine with its parameters, and the
 * clauses after it. Only `ddl` is serialized; everything else is recomputed from it.
 */
abstract class AbstractClickHouseTableDdlInfo(ddl: String) extends Serializable {

  import AbstractClickHouseTableDdlInfo._

  @transient
  lazy val singleLineDdl: String = ddl.trim.replaceAll("\\s+", " ")

  @transient
  private lazy val engine = EnginePattern
    .findFirstMatchIn(topLevelOnly(singleLineDdl))
    .getOrElse(throw new IllegalArgumentException(s"No ENGINE in table DDL: $singleLineDdl"))

  @transient
  lazy val engineName: String = engine.group(1)

  @transient
  private lazy val engineParametersStart: Option[Int] =
    Some(singleLineDdl.indexWhere(!_.isWhitespace, engine.end)).filter(i => i >= 0 && singleLineDdl(i) == '(')

  @transient
  private lazy val engineEnd: Int = engineParametersStart
    .map(open => depths(singleLineDdl).indexWhere(_ == 0, open))
    .map(close => if (close < 0) singleLineDdl.length else close)
    .getOrElse(engine.end)

  @transient
  lazy val engineParameters: IndexedSeq[String] = engineParametersStart
    .map(open => splitTopLevel(singleLineDdl.substring(open + 1, engineEnd - 1), ',').map(unquoted))
    .getOrElse(IndexedSeq.empty)
    .filter(_.nonEmpty)

  @transient
  private lazy val clauses: Map[String, String] = {
    val tail = singleLineDdl.substring(engineEnd)
    val starts = ClausePattern.findAllMatchIn(topLevelOnly(tail)).toList
    starts
      .zip(starts.drop(1).map(_.start) :+ tail.length)
      .map { case (m, end) => m.group(1).toUpperCase.replaceAll("\\s+", " ") -> tail.substring(m.start, end).trim }
      .toMap
  }

  protected final def clause(keyword: String): String = clauses.getOrElse(keyword, "")

  protected final def expr(keyword: String): String = clause(keyword).drop(keyword.length).trim

  protected final def colNames(keyword: String): Array[String] =
    ClickHouseExpr.extractVariables(expr(keyword)).toArray

  def clausePartitionBy: String = clause(PartitionBy)
  def exprPartitionBy: String = expr(PartitionBy)
  def colNamesPartitionBy: Array[String] = colNames(PartitionBy)
  def optionalClausePartitionBy: JOption[String] = toOptional(clausePartitionBy)
  def optionalExprPartitionBy: JOption[String] = toOptional(exprPartitionBy)
  def optionalColNamesPartitionBy: JOption[String] = toOptional(colNamesPartitionBy)

  def clauseOrderBy: String = clause(OrderBy)
  def exprOrderBy: String = expr(OrderBy)
  def colNamesOrderBy: Array[String] = colNames(OrderBy)

  def clausePrimaryKey: String = clause(PrimaryKey)
  def exprPrimaryKey: String = expr(PrimaryKey)
  def colNamesPrimaryKey: Array[String] = colNames(PrimaryKey)
  def optionalClausePrimaryKey: JOption[String] = toOptional(clausePrimaryKey)
  def optionalExprPrimaryKey: JOption[String] = toOptional(exprPrimaryKey)
  def optionalColNamesPrimaryKey: JOption[String] = toOptional(colNamesPrimaryKey)

  def clauseUniqueKey: String = clause(UniqueKey)
  def exprUniqueKey: String = expr(UniqueKey)
  def colNamesUniqueKey: Array[String] = colNames(UniqueKey)
  def optionalClauseUniqueKey(): JOption[String] = toOptional(clauseUniqueKey)
  def optionalExprUniqueKey: JOption[String] = toOptional(exprUniqueKey)
  def optionalColNamesUniqueKey: JOption[String] = toOptional(colNamesUniqueKey)

  def clauseSettings: String = clause(Settings)
  def exprSettings: String = expr(Settings)
  def optionalClauseSettings: JOption[String] = toOptional(clauseSettings)
  def optionalExprSettings: JOption[String] = toOptional(exprSettings)

  @transient
  lazy val settings: java.util.Map[String, String] = {
    val map = new java.util.LinkedHashMap[String, String]()
    splitTopLevel(exprSettings, ',').filter(_.nonEmpty).foreach { setting =>
      val (name, value) = setting.span(_ != '=')
      map.put(name.trim, unquoted(value.drop(1)))
    }
    map
  }

  def settingKeys: Array[String] = settings.keySet().toArray(Array.empty[String])

  override def hashCode(): Int = singleLineDdl.hashCode

  override def equals(obj: Any): Boolean = obj match {
    case that: AbstractClickHouseTableDdlInfo => getClass == that.getClass && singleLineDdl == that.singleLineDdl
    case _ => false
  }

  override def toString: String = singleLineDdl
}

object AbstractClickHouseTableDdlInfo {

  final val PartitionBy = "PARTITION BY"
  final val OrderBy = "ORDER BY"
  final val PrimaryKey = "PRIMARY KEY"
  final val UniqueKey = "UNIQUE KEY"
  final val ClusterBy = "CLUSTER BY"
  final val Settings = "SETTINGS"

  private val EnginePattern = """(?i)\bENGINE\s*=\s*(\w+)""".r

  private val ClausePattern =
    """(?i)\b(PARTITION\s+BY|ORDER\s+BY|PRIMARY\s+KEY|UNIQUE\s+KEY|SAMPLE\s+BY|CLUSTER\s+BY|TTL|SETTINGS|COMMENT)\b""".r

  def toOptional(value: String): JOption[String] = JOption.ofNullable(value).filter(_.nonEmpty)

  def toOptional(values: Array[String]): JOption[String] = toOptional(values.mkString(","))

  /**
   * Nesting depth of each character: inside parentheses or quotes it is above 0, and a parenthesis
   * or quote counts as inside.
   */
  private def depths(text: String): Array[Int] = {
    var depth = 0
    var quote: Option[Char] = None
    var escaped = false
    text.toCharArray.map { c =>
      quote match {
        case Some(q) =>
          if (escaped) escaped = false
          else if (c == '\\') escaped = true
          else if (c == q) quote = None
          depth + 1
        case None =>
          c match {
            case '\'' | '"' | '`' => quote = Some(c); depth + 1
            case '(' => depth += 1; depth
            case ')' => depth -= 1; depth + 1
            case _ => depth
          }
      }
    }
  }

  private def topLevelOnly(text: String): String =
    text.zip(depths(text)).map { case (c, depth) => if (depth == 0) c else '\u0000' }.mkString

  private[clickhouse] def splitTopLevel(text: String, separator: Char): IndexedSeq[String] = {
    val masked = topLevelOnly(text)
    val cuts = -1 +: masked.indices.filter(masked(_) == separator) :+ text.length
    cuts.zip(cuts.tail).map { case (from, until) => text.substring(from + 1, until).trim }
  }

  private def unquoted(value: String): String = {
    val trimmed = value.trim
    if (trimmed.length >= 2 && trimmed.head == '\'' && trimmed.last == '\'')
      trimmed.substring(1, trimmed.length - 1).replace("\\'", "'").replace("\\\\", "\\")
    else trimmed
  }

}
