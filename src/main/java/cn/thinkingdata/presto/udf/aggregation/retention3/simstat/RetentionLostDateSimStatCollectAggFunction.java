/*
 * Builds a Trino aggregate that turns each user's initial dates and valued returns into retention
 * and loss count rows with the sums of the returns' values, one row per initial date, merges the
 * rows of all users by date and emits the JSON of RetentionLostSimStat.toJson, with the statistic
 * that statType names. The statType kept is that of the left-hand data in each merge, so every
 * call in a group should pass the same one.
 */
package cn.thinkingdata.presto.udf.aggregation.retention3.simstat;

import cn.thinkingdata.presto.udf.aggregation.collect.DateSet;
import cn.thinkingdata.presto.udf.aggregation.collect.DateValue;
import cn.thinkingdata.presto.udf.aggregation.collect.DateValueCollectFunction;
import cn.thinkingdata.presto.udf.aggregation.collect.DateValues;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.AggregationState;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.LiteralParameters;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.VarcharType;

/**
 * 留存流失及回访指标统计
 * varchar(json)
 */
@AggregationFunction("retention_lost_date_sim_stat_collect_agg")
public class RetentionLostDateSimStatCollectAggFunction
{
    private RetentionLostDateSimStatCollectAggFunction()
    {
    }

    @InputFunction
    @LiteralParameters("x")
    public static void input(@AggregationState RetentionLostSimStatState state,
                             @SqlType("varbinary") Slice initDates,         //ta_date_collect 的初始事件时间
                             @SqlType("varbinary") Slice returnDateValues,  //ta_date_value_collect 的回访时间及数值
                             @SqlType("integer") long window,               //留存时间
                             @SqlType("varchar(x)") Slice unit,             //计算单位
                             @SqlType("integer") long statType)             //StatType
    {
        input(state, DateSet.deserialize(initDates).toEpochMillisArray(), returns(returnDateValues), window, unit, statType);
    }

    /**
     * The returns that ta_date_value_collect collected, each with its one value.
     */
    public static DateValues[] returns(Slice returnDateValues)
    {
        DateValue[] returns = DateValueCollectFunction.deserialize(returnDateValues);
        DateValues[] returnValues = new DateValues[returns.length];
        for (int i = 0; i < returns.length; i++) {
            returnValues[i] = new DateValues(returns[i].epochMicros, new double[] {returns[i].value});
        }
        return returnValues;
    }

    /**
     * Adds the rows of one user, from initial dates in epoch millis and returns with one value.
     */
    static void input(RetentionLostSimStatState state, long[] initDates, DateValues[] returns, long window, Slice unit, long statType)
    {
        RetentionLostSimStatItem[] items = RetentionLostSimStat.collect(initDates, returns, 1, window, unit);
        RetentionLostSimStat data = new RetentionLostSimStat(items, items.length, statType);
        state.setData(state.getData() == null ? data : RetentionLostSimStat.merge(state.getData(), data));
    }

    @CombineFunction
    public static void combine(@AggregationState RetentionLostSimStatState state,
                               @AggregationState RetentionLostSimStatState otherState)
    {
        if (state.getData() == null) {
            state.setData(otherState.getData());
        }
        else if (otherState.getData() != null) {
            state.setData(RetentionLostSimStat.merge(state.getData(), otherState.getData()));
        }
    }

    @OutputFunction(StandardTypes.VARCHAR)
    public static void output(@AggregationState RetentionLostSimStatState state, BlockBuilder out)
    {
        writeJson(state.getData(), out);
    }

    /**
     * Writes the JSON of the data, or NULL for an empty group.
     */
    public static void writeJson(RetentionLostSimStat data, BlockBuilder out)
    {
        if (data == null || data.getRowCount() == 0) {
            out.appendNull();
        }
        else {
            VarcharType.VARCHAR.writeSlice(out, Slices.utf8Slice(data.toJson()));
        }
    }
}
