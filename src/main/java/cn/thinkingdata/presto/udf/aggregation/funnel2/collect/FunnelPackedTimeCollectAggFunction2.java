/*
 * Defines the SQL aggregate funnel_packed_time_collect2. Per group, it gathers bigint values built
 * from each row's timestamp and two bigint bitsets, and returns them as array(bigint). The input
 * function creates a bigint block builder in the state on first use. It passes each bitset to the
 * packing helper in FunnelPackedTimeCollectAggFunction, the first with 1 and the second with 65.
 * Combine and output go straight to that class, so all versions share one state layout.
 */
package cn.thinkingdata.presto.udf.aggregation.funnel2.collect;

import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.AggregationState;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.BigintType;

@AggregationFunction("funnel_packed_time_collect2")
public final class FunnelPackedTimeCollectAggFunction2
{
    private FunnelPackedTimeCollectAggFunction2() {}

    @InputFunction
    public static void input(
            @AggregationState FunnelPackedTimeCollectState state,
            @SqlType("timestamp(3)") long timestamp,
            @SqlType("bigint") long funnelIndexBitSet,
            @SqlType("bigint") long funnelIndexBitSet2) {
        BlockBuilder blockBuilder = state.getData();
        // A group's first row finds no builder, so one is made here with room for 16 entries to
        // start with.
        if (blockBuilder == null) {
            blockBuilder = BigintType.BIGINT.createBlockBuilder(null, 16);
            state.setData(blockBuilder);
        }

        FunnelPackedTimeCollectAggFunction.addPackedTimes(timestamp, funnelIndexBitSet, blockBuilder, 1);

        // The second bitset is passed 65 instead of 1, which is 64 higher, the bit width of one
        // bigint.
        FunnelPackedTimeCollectAggFunction.addPackedTimes(timestamp, funnelIndexBitSet2, blockBuilder, 65);
    }

    @CombineFunction
    public static void combine(
            @AggregationState FunnelPackedTimeCollectState state,
            @AggregationState FunnelPackedTimeCollectState otherState) {
        FunnelPackedTimeCollectAggFunction.combine(state, otherState);
    }

    @OutputFunction("array(bigint)")
    public static void output(@AggregationState FunnelPackedTimeCollectState state, BlockBuilder out) {
        FunnelPackedTimeCollectAggFunction.output(state, out);
    }
}
