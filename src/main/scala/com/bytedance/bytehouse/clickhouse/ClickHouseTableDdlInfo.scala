package com.bytedance.bytehouse.clickhouse

/**
 * A MergeTree-family table's DDL, as SHOW CREATE TABLE gives it.
 */
final class ClickHouseTableDdlInfo(ddl: String) extends AbstractClickHouseTableDdlInfo(ddl)
