/*
 * Declares the Trino aggregation state that holds one RetentionLostData object, and names its
 * factory and serializer.
 */
package cn.thinkingdata.presto.udf.aggregation.retention3;

import cn.thinkingdata.presto.udf.aggregation.GenericAccumulatorState;

import io.trino.spi.function.AccumulatorStateMetadata;

@AccumulatorStateMetadata(stateFactoryClass = RetentionLostDataStateFactory.class,
        stateSerializerClass = RetentionLostDataStateSerializer.class)
public interface RetentionLostDataState extends GenericAccumulatorState<RetentionLostData> {
}
