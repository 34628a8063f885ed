package cn.thinkingdata.presto.udf.aggregation.funnel2;

import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.AggregationState;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.BigintType;

/**
 * Counts users per funnel step from one max step per user: counter i counts the users whose max
 * step is greater than i. For example, max steps 1, 3 and 2 over 3 steps give [3, 2, 1].
 */
@AggregationFunction("funnel_total_max_step2")
public final class FunnelTotalMaxStepAggFunction2 {

    private FunnelTotalMaxStepAggFunction2() {}

    @InputFunction
    public static void input(
            @AggregationState IntArrayState state,
            @SqlType("bigint") long maxStep,
            @SqlType("bigint") long stepCount) {
        // The counters are created lazily, so a group with no input rows keeps null state.
        int[] counters = state.getData();
        if (counters == null) {
            counters = new int[(int) stepCount];
            state.setData(counters);
        }
        for (int i = 0; i < maxStep && i < counters.length; i++) {
            counters[i]++;
        }
    }

    @CombineFunction
    public static void combine(
            @AggregationState IntArrayState state,
            @AggregationState IntArrayState otherState) {
        int[] counters = state.getData();
        int[] otherCounters = otherState.getData();
        if (counters == null) {
            state.setData(otherCounters);
        }
        else if (otherCounters != null) {
            for (int i = 0; i < counters.length && i < otherCounters.length; i++) {
                counters[i] += otherCounters[i];
            }
        }
    }

    @OutputFunction("array(bigint)")
    public static void output(@AggregationState IntArrayState state, BlockBuilder out) {
        int[] counters = state.getData();
        if (counters == null) {
            out.appendNull();
            return;
        }
        BlockBuilder arrayBuilder = out.beginBlockEntry();
        for (int counter : counters) {
            BigintType.BIGINT.writeLong(arrayBuilder, counter);
        }
        out.closeEntry();
    }
}
