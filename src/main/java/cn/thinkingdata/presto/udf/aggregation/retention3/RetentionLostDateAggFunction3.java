package cn.thinkingdata.presto.udf.aggregation.retention3;

import cn.thinkingdata.presto.udf.util.DateTimes;

import io.airlift.slice.Slice;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.AggregationState;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.LiteralParameters;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.TimestampType;

import java.util.Arrays;

/**
 * The array twin of {@code retention_lost_date_collect_agg}: the initial and return dates of one
 * user come as {@code array(timestamp(3))}, taken as sets as {@code ta_date_collect} would build
 * them.
 */
@AggregationFunction("retention_lost_date_agg3")
public class RetentionLostDateAggFunction3 {

    private RetentionLostDateAggFunction3() {
    }

    @InputFunction
    @LiteralParameters("x")
    public static void input(@AggregationState RetentionLostDataState state,
                             @SqlType("array(timestamp(3))") Block initDates,
                             @SqlType("array(timestamp(3))") Block returnDates,
                             @SqlType("integer") long window,
                             @SqlType("varchar(x)") Slice unit) {
        RetentionLostDateCollectAggFunction.addUser(state, toSortedMillis(initDates), toSortedMillis(returnDates), window, unit);
    }

    @CombineFunction
    public static void combine(@AggregationState RetentionLostDataState state,
                               @AggregationState RetentionLostDataState otherState) {
        RetentionLostDateCollectAggFunction.combine(state, otherState);
    }

    @OutputFunction(StandardTypes.VARCHAR)
    public static void output(@AggregationState RetentionLostDataState state, BlockBuilder out) {
        RetentionLostDateCollectAggFunction.output(state, out);
    }

    /**
     * The distinct timestamps of the array in epoch millis, ascending.
     */
    public static long[] toSortedMillis(Block block) {
        long[] millis = new long[block.getPositionCount()];
        for (int i = 0; i < millis.length; i++) {
            millis[i] = DateTimes.microsToMillis(TimestampType.TIMESTAMP_MILLIS.getLong(block, i));
        }
        return Arrays.stream(millis).sorted().distinct().toArray();
    }
}
