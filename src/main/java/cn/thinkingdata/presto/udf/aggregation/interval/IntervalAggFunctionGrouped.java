package cn.thinkingdata.presto.udf.aggregation.interval;

import io.airlift.slice.DynamicSliceOutput;
import io.airlift.slice.Slice;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.AggregationState;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.StandardTypes;

/**
 * {@code interval_agg} with the intervals put under the group of their initial event; the group of
 * an event that is only a target is not used.
 */
@AggregationFunction("interval_agg_grouped")
public final class IntervalAggFunctionGrouped {

    private IntervalAggFunctionGrouped() {}

    @InputFunction
    public static void input(@AggregationState IntervalState state,
                             @SqlType("timestamp(3)") long eventTime,
                             @SqlType(StandardTypes.BOOLEAN) boolean isInitial,
                             @SqlType(StandardTypes.BOOLEAN) boolean isTarget,
                             @SqlType(StandardTypes.VARCHAR) Slice group) {
        IntervalUtils.input(state, eventTime, isInitial, isTarget, group);
    }

    @CombineFunction
    public static void combine(@AggregationState IntervalState state, @AggregationState IntervalState otherState) {
        IntervalUtils.combine(state, otherState);
    }

    @OutputFunction("map(varchar,array(bigint))")
    public static void output(@AggregationState IntervalState state, BlockBuilder out) {
        DynamicSliceOutput sliceOutput = state.getData();
        if (sliceOutput == null) {
            out.appendNull();
            return;
        }
        BlockBuilder singleMapBuilder = out.beginBlockEntry();
        IntervalUtils.writeGroupedIntervals(IntervalUtils.readEvents(sliceOutput.slice(), true), singleMapBuilder);
        out.closeEntry();
    }
}
