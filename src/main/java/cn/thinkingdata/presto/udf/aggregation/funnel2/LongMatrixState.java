/*
 * Declares the Trino aggregation state that holds a matrix of longs, and names its factory and
 * serializer for building and shipping it.
 */
package cn.thinkingdata.presto.udf.aggregation.funnel2;

import cn.thinkingdata.presto.udf.aggregation.GenericAccumulatorState;

import io.trino.spi.function.AccumulatorStateMetadata;

@AccumulatorStateMetadata(stateFactoryClass = LongMatrixStateFactory.class,
        stateSerializerClass = LongMatrixStateSerializer.class)
public interface LongMatrixState extends GenericAccumulatorState<long[][]> {
}
