/*
 * Flink sink functions that hand checkpointing to a CnchShardOutputFormat. The Insert and Upsert
 * subclasses each require the matching output format variant. Because the base class is sealed,
 * these two are its only subclasses.
 */
package com.bytedance.bytehouse.flink.connector.cnch

import com.bytedance.bytehouse.flink.connector.clickhouse.{AbstractClickHouseSinkFunction, ClickHouseCheckpointing}
import org.apache.flink.runtime.state.FunctionSnapshotContext
import org.apache.flink.table.data.RowData

sealed abstract class CnchSinkFunction[A <: RowData](
	override protected val outputFormat: CnchShardOutputFormat[A]
) extends AbstractClickHouseSinkFunction[
	A,
	ClickHouseCheckpointing.State[A]
](outputFormat) {

	override def snapshotState(ctx: FunctionSnapshotContext): Unit = {
		// Cleared first so records carried forward at the previous checkpoint are not stored
		// again. The checkpoint call then refills it.
		recordsCarriedForward.clear()
		outputFormat.checkpoint(
			checkpointId = ctx.getCheckpointId,
			collector = recordsCarriedForward
		)
	}

}

object CnchSinkFunction extends Serializable {

	class Insert[A <: RowData](
		override protected val outputFormat: CnchShardOutputFormat.Insert[A]
	) extends CnchSinkFunction[A](outputFormat)

	class Upsert[A <: RowData](
		override protected val outputFormat: CnchShardOutputFormat.Upsert[A]
	) extends CnchSinkFunction[A](outputFormat)

}
