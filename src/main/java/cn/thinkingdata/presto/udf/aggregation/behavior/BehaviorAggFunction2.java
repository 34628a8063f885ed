package cn.thinkingdata.presto.udf.aggregation.behavior;

import cn.thinkingdata.presto.udf.aggregation.state.SliceState;
import cn.thinkingdata.presto.udf.util.DateTimes;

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
 * build_user_event_session_agg with an event attribute: each event item of a session is
 * [eventHash, attrHash] instead of [eventHash]. The session rules are those of
 * {@link BehaviorAggFunction}.
 */
@AggregationFunction(value = "build_user_event_session_agg2")
public class BehaviorAggFunction2 {

    public static final int EVENT_ITEM_LEN = 24;

    private BehaviorAggFunction2() {}

    @InputFunction
    public static void input(@AggregationState SliceState state, @SqlType(StandardTypes.VARCHAR) Slice eventSlice,
                             @SqlType(StandardTypes.VARCHAR) Slice eventAttrSlice,
                             @SqlType("timestamp(3)") long eventTime, @SqlType(StandardTypes.VARCHAR) Slice initEventNameSlice,
                             @SqlType(StandardTypes.BIGINT) long sessionMaxNum, @SqlType(StandardTypes.BIGINT) long sessionGapMs) {
        BehaviorAggFunction.appendEvent(state, initEventNameSlice, sessionMaxNum, sessionGapMs,
                DateTimes.microsToMillis(eventTime), eventSlice.hashCode(), eventAttrSlice.hashCode());
    }

    @CombineFunction
    public static void combine(@AggregationState SliceState state, @AggregationState SliceState otherState) {
        BehaviorAggFunction.combine(state, otherState);
    }

    @OutputFunction("array(array(array(bigint)))")
    public static void output(@AggregationState SliceState state, BlockBuilder out) {
        BehaviorAggFunction.outputSessions(state, out, EVENT_ITEM_LEN);
    }

}
