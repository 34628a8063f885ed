/*
 * Declares the Trino aggregation state that holds one int array, and names the factory and
 * serializer Trino uses to build and ship it.
 */
package cn.thinkingdata.presto.udf.aggregation.funnel2;

import cn.thinkingdata.presto.udf.aggregation.GenericAccumulatorState;

import io.trino.spi.function.AccumulatorStateMetadata;

@AccumulatorStateMetadata(stateFactoryClass = IntArrayStateFactory.class,
        stateSerializerClass = IntArrayStateSerializer.class)
public interface IntArrayState extends GenericAccumulatorState<int[]> {
}
