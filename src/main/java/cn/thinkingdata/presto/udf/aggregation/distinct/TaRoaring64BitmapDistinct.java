/*
 * Counts distinct bigint values per group. Input adds each value to a 64-bit Roaring bitmap,
 * combine unions the partial bitmaps, and output writes the bitmap's cardinality, or 0 for a group
 * that saw no rows.
 */
package cn.thinkingdata.presto.udf.aggregation.distinct;

import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.AggregationState;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.BigintType;

import org.roaringbitmap.longlong.Roaring64Bitmap;

@AggregationFunction(value = "ta_roaring_distinct")
public class TaRoaring64BitmapDistinct {

    protected TaRoaring64BitmapDistinct() {}

    @InputFunction
    public static void input(@AggregationState Roaring64BitmapState state, @SqlType("bigint") long value) {
        Roaring64Bitmap data = state.getData();

        // The bitmap is created on the first row, so a group without rows keeps a null state.
        if (data == null) {
            data = new Roaring64Bitmap();
            state.setData(data);
        }
        data.add(value);
    }

    @CombineFunction
    public static void combine(@AggregationState Roaring64BitmapState state , @AggregationState Roaring64BitmapState otherState) {
        if (state.getData()  == null) {
            state.setData(otherState.getData());
        } else if(otherState.getData()  != null){
            // Unions in place into this state's bitmap; the other bitmap is only read.
            state.getData().or(otherState.getData() );
        }
    }

    @OutputFunction("bigint")
    public static void output(@AggregationState Roaring64BitmapState state, BlockBuilder out) {
        Roaring64Bitmap data = state.getData();
        if (data == null) {
            BigintType.BIGINT.writeLong(out, 0);
        } else {
            // Repeated values collapse in the bitmap: the inputs 5, 5 and 7 leave {5, 7} and give
            // 2.
            BigintType.BIGINT.writeLong(out, data.getLongCardinality());
        }
    }

}
