/*
 * The aggregation state type holding one MetaInfo, wired to its serializer and to the factory that
 * creates its single and grouped states.
 */
package cn.thinkingdata.presto.udf.etl;

import cn.thinkingdata.presto.udf.aggregation.GenericAccumulatorState;

import io.trino.spi.function.AccumulatorStateMetadata;

@AccumulatorStateMetadata(stateSerializerClass = MetaInfoStateSerializer.class,
        stateFactoryClass = MetaInfoStateFactory.class)
public interface MetaInfoState
        extends GenericAccumulatorState<MetaInfo>
{
}
