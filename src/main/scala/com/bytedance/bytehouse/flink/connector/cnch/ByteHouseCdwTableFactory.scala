/*
 * Registers the ByteHouse CDW connector under the identifier bytehouse-cdw, inheriting all
 * table-factory behaviour from CnchTableFactory.
 */
package com.bytedance.bytehouse.flink.connector.cnch

final class ByteHouseCdwTableFactory extends CnchTableFactory {
  override val factoryIdentifier: String = ByteHouseCdwTableFactory.Identifier
}

object ByteHouseCdwTableFactory {
  final val Identifier = "bytehouse-cdw"
}
