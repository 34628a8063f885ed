package cn.thinkingdata.presto.udf.aggregation.collect;

import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.AggregationState;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.VarbinaryType;

/**
 * Collects the distinct timestamps of a group into a {@link DateSet}; the varbinary result is read
 * back with {@code ta_decode_date_collect}.
 */
@AggregationFunction(value = "ta_date_collect")
public final class DateCollectFunction {

    private DateCollectFunction() {}

    @InputFunction
    public static void input(@AggregationState DateSetState state, @SqlType("timestamp(3)") long timestamp) {
        DateSet dateSet = state.getData();
        if (dateSet == null) {
            dateSet = new DateSet();
            state.setData(dateSet);
        }
        dateSet.add(timestamp);
    }

    @CombineFunction
    public static void combine(@AggregationState DateSetState state, @AggregationState DateSetState otherState) {
        if (state.getData() == null) {
            state.setData(otherState.getData());
        } else if (otherState.getData() != null) {
            state.getData().merge(otherState.getData());
        }
    }

    @OutputFunction(StandardTypes.VARBINARY)
    public static void output(@AggregationState DateSetState state, BlockBuilder out) {
        DateSet dateSet = state.getData();
        if (dateSet == null) {
            out.appendNull();
        } else {
            VarbinaryType.VARBINARY.writeSlice(out, dateSet.serialize());
        }
    }
}
