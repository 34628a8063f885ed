package cn.thinkingdata.presto.udf.aggregation.collect;

import cn.thinkingdata.presto.udf.aggregation.DynamicSliceOutputState;

import com.google.common.base.Preconditions;

import io.airlift.slice.BasicSliceInput;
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

import java.util.Arrays;
import java.util.Comparator;

/**
 * One-value twin of {@link DateValueArrayCollectFunction}: every row is kept as a 16-byte unit of
 * time and value, duplicates included.
 */
@AggregationFunction(value = "ta_date_value_collect")
public final class DateValueCollectFunction {

    private static final int UNIT_SIZE = 16;

    private DateValueCollectFunction() {}

    @InputFunction
    public static void input(
            @AggregationState DynamicSliceOutputState state,
            @SqlType("timestamp(3)") long timestamp,
            @SqlType(StandardTypes.DOUBLE) double value
    ) {
        DynamicSliceOutput sliceOutput = state.getData();
        if (sliceOutput == null) {
            sliceOutput = new DynamicSliceOutput(UNIT_SIZE * 4);
            state.setData(sliceOutput);
        }
        sliceOutput.appendLong(timestamp);
        sliceOutput.appendDouble(value);
    }

    @CombineFunction
    public static void combine(
            @AggregationState DynamicSliceOutputState state,
            @AggregationState DynamicSliceOutputState otherState
    ) {
        DateValueArrayCollectFunction.combine(state, otherState);
    }

    @OutputFunction(StandardTypes.VARBINARY)
    public static void output(@AggregationState DynamicSliceOutputState state, BlockBuilder out) {
        DateValueArrayCollectFunction.output(state, out);
    }

    /**
     * Reads the units back, sorted by time; units with the same time keep their order.
     */
    public static DateValue[] deserialize(Slice slice) {
        int sliceSize = slice.length();
        Preconditions.checkArgument(sliceSize % UNIT_SIZE == 0, "sliceSize %s not match unitSize %s", sliceSize, UNIT_SIZE);

        int count = sliceSize / UNIT_SIZE;
        DateValue[] results = new DateValue[count];
        BasicSliceInput sliceInput = new BasicSliceInput(slice);
        for (int i = 0; i < count; i++) {
            long time = sliceInput.readLong();
            results[i] = new DateValue(time, sliceInput.readDouble());
        }
        Arrays.sort(results, Comparator.comparingLong(dv -> dv.epochMicros));
        return results;
    }
}
