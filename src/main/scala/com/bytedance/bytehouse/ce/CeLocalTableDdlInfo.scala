package com.bytedance.bytehouse.ce

import com.bytedance.bytehouse.clickhouse.AbstractClickHouseTableDdlInfo

/**
 * The local (MergeTree-family) table of a CE distributed table: engine, keys and settings.
 */
final class CeLocalTableDdlInfo(ddl: String) extends AbstractClickHouseTableDdlInfo(ddl)
