package cn.thinkingdata.presto.udf.aggregation.interval;

import io.airlift.slice.DynamicSliceOutput;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.AggregationState;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.StandardTypes;

import static io.trino.spi.type.BigintType.BIGINT;

/**
 * Intervals in milliseconds from each initial event to the first target event after it, in
 * initial-event order; see {@link IntervalUtils} for the rule.
 */
@AggregationFunction("interval_agg")
public final class IntervalAggFunction {

    private IntervalAggFunction() {}

    @InputFunction
    public static void input(@AggregationState IntervalState state,
                             @SqlType("timestamp(3)") long eventTime,
                             @SqlType(StandardTypes.BOOLEAN) boolean isInitial,
                             @SqlType(StandardTypes.BOOLEAN) boolean isTarget) {
        IntervalUtils.input(state, eventTime, isInitial, isTarget, null);
    }

    @CombineFunction
    public static void combine(@AggregationState IntervalState state, @AggregationState IntervalState otherState) {
        IntervalUtils.combine(state, otherState);
    }

    @OutputFunction("array(bigint)")
    public static void output(@AggregationState IntervalState state, BlockBuilder out) {
        DynamicSliceOutput sliceOutput = state.getData();
        if (sliceOutput == null) {
            out.appendNull();
            return;
        }
        BlockBuilder arrayBuilder = out.beginBlockEntry();
        IntervalUtils.pairIntervals(IntervalUtils.readEvents(sliceOutput.slice(), false),
                (initial, interval) -> BIGINT.writeLong(arrayBuilder, interval));
        out.closeEntry();
    }
}
