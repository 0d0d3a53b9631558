/*
 * A concrete DDL parser that adds nothing to its abstract base.
 */
package com.bytedance.bytehouse.ce

import com.bytedance.bytehouse.clickhouse.AbstractClickHouseTableDdlInfo

final class CeLocalTableDdlInfo(ddl: String) extends AbstractClickHouseTableDdlInfo(ddl)
