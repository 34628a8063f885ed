/*
 * Declares the accumulator state that holds one RetentionLostSimStat value, and names the
 * serializer and factory classes Trino uses to build and move that state.
 */
package cn.thinkingdata.presto.udf.aggregation.retention3.simstat;

import cn.thinkingdata.presto.udf.aggregation.GenericAccumulatorState;

import io.trino.spi.function.AccumulatorStateMetadata;

@AccumulatorStateMetadata(stateSerializerClass = RetentionLostSimStatStateSerializer.class,
        stateFactoryClass = RetentionLostSimStatStateFactory.class)
public interface RetentionLostSimStatState extends GenericAccumulatorState<RetentionLostSimStat>
{
}
