/*
 * Aggregation state holding one 64-bit Roaring bitmap, with the annotation binding it to its own
 * serializer and factory for creating and moving states.
 */
package cn.thinkingdata.presto.udf.aggregation.distinct;

import cn.thinkingdata.presto.udf.aggregation.GenericAccumulatorState;

import io.trino.spi.function.AccumulatorStateMetadata;

import org.roaringbitmap.longlong.Roaring64Bitmap;

@AccumulatorStateMetadata(stateSerializerClass = Roaring64BitmapStateSerializer.class, stateFactoryClass = Roaring64BitmapStateFactory.class)
public interface Roaring64BitmapState extends GenericAccumulatorState<Roaring64Bitmap> {
}
