/*
 * A concrete DDL parser that adds nothing to its abstract base.
 */
package com.bytedance.bytehouse.clickhouse

final class ClickHouseTableDdlInfo(ddl: String) extends AbstractClickHouseTableDdlInfo(ddl)
