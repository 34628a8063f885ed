/*
 * Declares the Trino aggregation state that holds a growable byte buffer for interval data, and
 * names its factory and serializer.
 */
package cn.thinkingdata.presto.udf.aggregation.interval;

import cn.thinkingdata.presto.udf.aggregation.GenericAccumulatorState;

import io.airlift.slice.DynamicSliceOutput;
import io.trino.spi.function.AccumulatorStateMetadata;

@AccumulatorStateMetadata(stateFactoryClass = IntervalStateFactory.class,
        stateSerializerClass = IntervalStateSerializer.class)
public interface IntervalState extends GenericAccumulatorState<DynamicSliceOutput> {
}
