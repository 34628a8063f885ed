/*
 * Collects each row's timestamp and array of doubles for a group into one growing byte buffer and
 * outputs it as varbinary. Each row becomes a unit of one long timestamp followed by its doubles,
 * and combine appends the other buffer's bytes. The buffer carries no header or length, so
 * deserialize needs the array length from its caller to turn the bytes back into DateValues sorted
 * by time.
 */
package cn.thinkingdata.presto.udf.aggregation.collect;

import cn.thinkingdata.presto.udf.aggregation.DynamicSliceOutputState;

import com.google.common.base.Preconditions;
import com.google.common.base.Verify;

import io.airlift.slice.BasicSliceInput;
import io.airlift.slice.DynamicSliceOutput;
import io.airlift.slice.Slice;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.AggregationState;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.DoubleType;
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.VarbinaryType;

import java.util.Arrays;
import java.util.Comparator;

@AggregationFunction(value = "ta_date_value_array_collect")
public final class DateValueArrayCollectFunction {

    private DateValueArrayCollectFunction() {}

    @InputFunction
    public static void input(
            @AggregationState DynamicSliceOutputState state,
            @SqlType("timestamp(3)") long timestamp,
            @SqlType("array(double)") Block block
    ) {
        int valueCount = block.getPositionCount();
        // Three doubles give (3+1)*8 = 32 bytes.
        int unitSize = (valueCount + 1) * 8; // 输入一行数据的字节大小

        DynamicSliceOutput sliceOutput = state.getData();
        if (sliceOutput == null) {
            // Starts with room for four rows; the output grows as rows are appended.
            sliceOutput = new DynamicSliceOutput(unitSize * 4);
            state.setData(sliceOutput);
        } else {
            int sliceSize = sliceOutput.size();
            // Rows whose unit does not divide the bytes already written are rejected: after two
            // 3-value rows (64 bytes), a 2-value row of 24 bytes fails because 64 % 24 = 16.
            Preconditions.checkArgument(sliceSize % unitSize == 0, "sliceSize % not match unit size %", sliceSize, unitSize);
        }

        // The raw timestamp(3) value, epoch microseconds, is stored without conversion;
        // deserialize reads it back as epochMicros.
        sliceOutput.appendLong(timestamp); //数据开始填充的位置
        for (int i = 0; i < valueCount; i++) {
            double value = DoubleType.DOUBLE.getDouble(block, i);
            sliceOutput.appendDouble(value);
        }
    }

    @CombineFunction
    public static void combine(
            @AggregationState DynamicSliceOutputState state,
            @AggregationState DynamicSliceOutputState otherState
    ) {
        DynamicSliceOutput sliceOutput = state.getData();
        DynamicSliceOutput otherSliceOutput = otherState.getData();
        if (sliceOutput == null) {
            // Takes the other state's output object itself when this state has none.
            state.setData(otherSliceOutput);
        } else if (otherSliceOutput != null) {
            // Plain concatenation; time order is restored only by the sort in deserialize.
            sliceOutput.writeBytes(otherSliceOutput.slice());
        }
    }

    @OutputFunction(StandardTypes.VARBINARY)
    public static void output(@AggregationState DynamicSliceOutputState state, BlockBuilder out) {
        DynamicSliceOutput data = state.getData();
        if (data == null) {
            // A group with no rows outputs NULL.
            out.appendNull();
        } else {
            Slice slice = data.slice();
            VarbinaryType.VARBINARY.writeSlice(out, slice);
        }
    }

    public static DateValues[] deserialize(Slice slice, long valueArrayLengthLong) {
        // toIntExact throws when the length does not fit in an int.
        int valueArrayLength = Math.toIntExact(valueArrayLengthLong);
        Preconditions.checkArgument(valueArrayLength >= 1, "Invalid valueArrayLength " + valueArrayLength);
        // Array length 2 gives 24-byte units, so a 72-byte slice yields 3 entries.
        int unitSize = (1 + valueArrayLength) * 8;

        int sliceSize = slice.length();
        Preconditions.checkArgument(sliceSize % unitSize == 0, "sliceSize % not match unitSize %", sliceSize, unitSize);

        int count = sliceSize / unitSize;
        DateValues[] results = new DateValues[count];

        BasicSliceInput sliceInput = new BasicSliceInput(slice);
        for (int i = 0; i < count; i++) {
            long time = sliceInput.readLong();
            double[] values = new double[valueArrayLength];
            for (int j = 0; j < valueArrayLength; j++) {
                values[j] = sliceInput.readDouble();
            }
            results[i] = new DateValues(time, values);
        }

        // Confirms that every byte was consumed as whole units.
        Verify.verify(!sliceInput.isReadable(), "sliceInput is still readable");
        // The sort is stable, so entries with equal timestamps keep their buffer order.
        Arrays.sort(results, Comparator.comparingLong(dv-> dv.epochMicros));
        return results;
    }
}
