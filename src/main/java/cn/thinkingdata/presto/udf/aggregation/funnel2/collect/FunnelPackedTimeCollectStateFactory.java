/*
 * Supplies Trino with a single and a grouped holder for the packed-time state, both built on the
 * shared generic accumulator classes. Each holds a block builder and reports its memory through
 * the builder's own measurement.
 */
package cn.thinkingdata.presto.udf.aggregation.funnel2.collect;

import cn.thinkingdata.presto.udf.aggregation.GroupedGenericAccumulatorState;
import cn.thinkingdata.presto.udf.aggregation.SimpleGenericAccumulatorState;

import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AccumulatorStateFactory;

public class FunnelPackedTimeCollectStateFactory implements AccumulatorStateFactory<FunnelPackedTimeCollectState> {

    @Override
    public SingleState createSingleState() {
        return new SingleState();
    }

    @Override
    public GroupedState createGroupedState() {
        return new GroupedState();
    }

    public static class GroupedState
            extends GroupedGenericAccumulatorState<BlockBuilder>
            implements FunnelPackedTimeCollectState {

        @Override
        public long sizeOfNonNull(BlockBuilder data) {
            // The retained size is used, so space the builder has reserved beyond the entries
            // written so far is counted too.
            return data.getRetainedSizeInBytes();
        }
    }

    public static class SingleState
            extends SimpleGenericAccumulatorState<BlockBuilder>
            implements FunnelPackedTimeCollectState {

        @Override
        public long sizeOfNonNull(BlockBuilder data) {
            return data.getRetainedSizeInBytes();
        }
    }
}
