package cn.thinkingdata.presto.udf.aggregation.funnel2;

import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.AggregationState;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.BigintType;
import io.trino.spi.type.TimestampType;

import java.util.Arrays;

/**
 * Counts users per funnel step and date from one date-to-max-step map per user. The state holds
 * one row per date, {@code [date, counter 1..stepCount]}, where counter j counts the users whose
 * max step on that date is at least j.
 */
@AggregationFunction("funnel_date_max_step2")
public final class FunnelDateMaxStepAggFunction2 {

    private FunnelDateMaxStepAggFunction2() {}

    @InputFunction
    public static void input(
            @AggregationState LongMatrixState state,
            @SqlType("map(timestamp(3),bigint)") Block mapBlock,
            @SqlType("bigint") long stepCount) {
        int entryCount = mapBlock.getPositionCount() / 2;
        for (int i = 0; i < entryCount; i++) {
            long date = TimestampType.TIMESTAMP_MILLIS.getLong(mapBlock, 2 * i);
            long maxStep = BigintType.BIGINT.getLong(mapBlock, 2 * i + 1);
            long[] row = rowOf(state, date, (int) stepCount + 1);
            for (int j = 1; j <= maxStep && j < row.length; j++) {
                row[j]++;
            }
        }
    }

    @CombineFunction
    public static void combine(
            @AggregationState LongMatrixState state,
            @AggregationState LongMatrixState otherState) {
        long[][] otherData = otherState.getData();
        if (state.getData() == null) {
            state.setData(otherData);
        }
        else if (otherData != null) {
            for (long[] otherRow : otherData) {
                long[] row = rowOf(state, otherRow[0], otherRow.length);
                for (int j = 1; j < row.length; j++) {
                    row[j] += otherRow[j];
                }
            }
        }
    }

    @OutputFunction("map(timestamp(3),array(bigint))")
    public static void output(@AggregationState LongMatrixState state, BlockBuilder out) {
        long[][] data = state.getData();
        if (data == null) {
            out.appendNull();
            return;
        }
        BlockBuilder mapBuilder = out.beginBlockEntry();
        for (long[] row : data) {
            TimestampType.TIMESTAMP_MILLIS.writeLong(mapBuilder, row[0]);
            BlockBuilder arrayBuilder = mapBuilder.beginBlockEntry();
            for (int j = 1; j < row.length; j++) {
                BigintType.BIGINT.writeLong(arrayBuilder, row[j]);
            }
            mapBuilder.closeEntry();
        }
        out.closeEntry();
    }

    /**
     * The row of the date, appended with zero counters when the state has none. The state is
     * created here, so it is never set to an empty matrix.
     */
    private static long[] rowOf(LongMatrixState state, long date, int rowLength) {
        long[][] data = state.getData();
        if (data == null) {
            data = new long[0][];
        }
        for (long[] row : data) {
            if (row[0] == date) {
                return row;
            }
        }
        long[] row = new long[rowLength];
        row[0] = date;
        data = Arrays.copyOf(data, data.length + 1);
        data[data.length - 1] = row;
        state.setData(data);
        return row;
    }
}
