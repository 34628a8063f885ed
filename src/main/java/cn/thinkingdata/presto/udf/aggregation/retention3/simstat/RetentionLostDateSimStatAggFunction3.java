/*
 * The retention_lost_date_sim_stat_collect_agg aggregate for initial dates and valued returns
 * given as SQL values rather than collected varbinary: an array of timestamps and a map from
 * return time to value. It shares the state, the rows and the JSON of the collect function.
 */
package cn.thinkingdata.presto.udf.aggregation.retention3.simstat;

import cn.thinkingdata.presto.udf.aggregation.collect.DateValues;
import cn.thinkingdata.presto.udf.aggregation.retention3.RetentionLostDateAggFunction3;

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
import io.trino.spi.type.DoubleType;
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.TimestampType;

/**
 * 留存流失及回访指标统计
 * varchar(json)
 */
@AggregationFunction("retention_lost_date_sim_stat_agg3")
public class RetentionLostDateSimStatAggFunction3
{
    private RetentionLostDateSimStatAggFunction3()
    {
    }

    @InputFunction
    @LiteralParameters("x")
    public static void input(@AggregationState RetentionLostSimStatState state,
                             @SqlType("array(timestamp(3))") Block initDates,
                             @SqlType("map(timestamp(3),double)") Block returnDateValues,
                             @SqlType("integer") long window,
                             @SqlType("varchar(x)") Slice unit,
                             @SqlType("integer") long statType)
    {
        // A map block holds its keys and values in alternate positions.
        DateValues[] returns = new DateValues[returnDateValues.getPositionCount() / 2];
        for (int i = 0; i < returns.length; i++) {
            returns[i] = new DateValues(TimestampType.TIMESTAMP_MILLIS.getLong(returnDateValues, 2 * i),
                    new double[] {DoubleType.DOUBLE.getDouble(returnDateValues, 2 * i + 1)});
        }
        RetentionLostDateSimStatCollectAggFunction.input(state, RetentionLostDateAggFunction3.toSortedMillis(initDates), returns, window, unit, statType);
    }

    @CombineFunction
    public static void combine(@AggregationState RetentionLostSimStatState state,
                               @AggregationState RetentionLostSimStatState otherState)
    {
        RetentionLostDateSimStatCollectAggFunction.combine(state, otherState);
    }

    @OutputFunction(StandardTypes.VARCHAR)
    public static void output(@AggregationState RetentionLostSimStatState state, BlockBuilder out)
    {
        RetentionLostDateSimStatCollectAggFunction.writeJson(state.getData(), out);
    }
}
