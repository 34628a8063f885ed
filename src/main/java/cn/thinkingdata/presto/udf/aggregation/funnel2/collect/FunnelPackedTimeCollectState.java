/*
 * Declares the Trino aggregation state that holds a bigint block builder of packed times, and
 * names its factory and serializer.
 */
package cn.thinkingdata.presto.udf.aggregation.funnel2.collect;

import cn.thinkingdata.presto.udf.aggregation.GenericAccumulatorState;

import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AccumulatorStateMetadata;

@AccumulatorStateMetadata(stateFactoryClass = FunnelPackedTimeCollectStateFactory.class,
        stateSerializerClass = FunnelPackedTimeCollectStateSerializer.class)
public interface FunnelPackedTimeCollectState extends GenericAccumulatorState<BlockBuilder> {
}
