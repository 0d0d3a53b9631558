/*
 * Base for Flink sources that takes the checkpoint serializer, split serializer and produced type
 * at construction and returns them unchanged. Enumerator, reader and boundedness are left to
 * subclasses.
 */
package com.bytedance.bytehouse.flink.api.connector.source

import org.apache.flink.api.common.typeinfo.TypeInformation
import org.apache.flink.api.connector.source.{Source, SourceSplit}
import org.apache.flink.api.java.typeutils.ResultTypeQueryable
import org.apache.flink.core.io.SimpleVersionedSerializer

abstract class AbstractSource[T, S <: SourceSplit, C](
    private val enumStateSerializer: SimpleVersionedSerializer[C],
    private val splitSerializer: SimpleVersionedSerializer[S],
    private val producedType: TypeInformation[T])
    extends Source[T, S, C]
    with ResultTypeQueryable[T] {

  /**
   * Declared final so that checkpoints are always written and restored with the serializer passed
   * in.
   */
  final override def getEnumeratorCheckpointSerializer(): SimpleVersionedSerializer[C] =
    enumStateSerializer

  final override def getSplitSerializer(): SimpleVersionedSerializer[S] = splitSerializer

  final override def getProducedType(): TypeInformation[T] = producedType
}
