package cn.thinkingdata.presto.udf.aggregation.funnel2.collect;

import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.AggregationState;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.BigintType;

import java.util.Arrays;

/**
 * Collects a user's funnel event times as packed bigints, {@code timestamp * 256 + step}, one per
 * step flagged in the bitset (bit i is step i + 1), so sorting orders them by time then step.
 */
@AggregationFunction("funnel_packed_time_collect")
public final class FunnelPackedTimeCollectAggFunction
{
    private FunnelPackedTimeCollectAggFunction() {}

    @InputFunction
    public static void input(
            @AggregationState FunnelPackedTimeCollectState state,
            @SqlType("timestamp(3)") long timestamp,
            @SqlType("bigint") long funnelIndexBitSet) {
        // The builder is created lazily, so a group with no input rows keeps null state.
        BlockBuilder blockBuilder = state.getData();
        if (blockBuilder == null) {
            blockBuilder = BigintType.BIGINT.createBlockBuilder(null, 16);
            state.setData(blockBuilder);
        }
        addPackedTimes(timestamp, funnelIndexBitSet, blockBuilder, 1);
    }

    /**
     * Appends one packed value per set bit i of the bitset, for step {@code firstStep + i}.
     * For example, bitset 0b101 with first step 1 appends {@code timestamp * 256 + 1} and
     * {@code timestamp * 256 + 3}.
     */
    public static void addPackedTimes(long timestamp, long bitSet, BlockBuilder blockBuilder, int firstStep) {
        long bits = bitSet;
        while (bits != 0) {
            int step = firstStep + Long.numberOfTrailingZeros(bits);
            BigintType.BIGINT.writeLong(blockBuilder, timestamp * 256 + step);
            bits &= bits - 1;
        }
    }

    @CombineFunction
    public static void combine(
            @AggregationState FunnelPackedTimeCollectState state,
            @AggregationState FunnelPackedTimeCollectState otherState) {
        BlockBuilder blockBuilder = state.getData();
        BlockBuilder otherBlockBuilder = otherState.getData();
        if (blockBuilder == null) {
            state.setData(otherBlockBuilder);
        }
        else if (otherBlockBuilder != null) {
            for (int i = 0; i < otherBlockBuilder.getPositionCount(); i++) {
                BigintType.BIGINT.writeLong(blockBuilder, BigintType.BIGINT.getLong(otherBlockBuilder, i));
            }
        }
    }

    @OutputFunction("array(bigint)")
    public static void output(@AggregationState FunnelPackedTimeCollectState state, BlockBuilder out) {
        BlockBuilder blockBuilder = state.getData();
        if (blockBuilder == null) {
            out.appendNull();
            return;
        }
        long[] values = new long[blockBuilder.getPositionCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = BigintType.BIGINT.getLong(blockBuilder, i);
        }
        Arrays.sort(values);
        BlockBuilder arrayBuilder = out.beginBlockEntry();
        for (long value : values) {
            BigintType.BIGINT.writeLong(arrayBuilder, value);
        }
        out.closeEntry();
    }
}
