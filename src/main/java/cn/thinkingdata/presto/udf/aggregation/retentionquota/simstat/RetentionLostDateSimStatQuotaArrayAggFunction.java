/*
 * The quota twin of retention_lost_date_sim_stat_collect_agg: the same rows per initial date,
 * reported as a map from initial date to the requested quota values, where SIM_STAT is the
 * statistic that statType names. The quotas, days and statType kept are those of the left-hand
 * data in each merge, so every call in a group should pass the same ones.
 */
package cn.thinkingdata.presto.udf.aggregation.retentionquota.simstat;

import cn.thinkingdata.presto.udf.aggregation.collect.DateSet;
import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostDateSimStatCollectAggFunction;
import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostSimStat;
import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostSimStatItem;
import cn.thinkingdata.presto.udf.util.DateTimes;

import io.airlift.slice.Slice;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.block.LongArrayBlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.AggregationState;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.LiteralParameters;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.ArrayType;
import io.trino.spi.type.DoubleType;
import io.trino.spi.type.TimestampType;

import java.util.Map;

/**
 * 留存按需指标信息(含回访指标统计)
 * map(timestamp,array(double))
 */
@AggregationFunction("retention_lost_date_sim_stat_quota_array_agg")
public class RetentionLostDateSimStatQuotaArrayAggFunction
{
    private RetentionLostDateSimStatQuotaArrayAggFunction()
    {
    }

    @InputFunction
    @LiteralParameters("x")
    public static void input(@AggregationState RetentionLostSimStatQuotaArrayDataState state,
                             @SqlType("varbinary") Slice initDates,         //ta_date_collect 的初始事件时间
                             @SqlType("varbinary") Slice returnDateValues,  //ta_date_value_collect 的回访时间及数值
                             @SqlType("array(varchar)") Block quotas,       //按需指标信息
                             @SqlType("array(bigint)") Block dayArray,      //天数数组
                             @SqlType("integer") long window,               //留存时间
                             @SqlType("varchar(x)") Slice unit,             //计算单位
                             @SqlType("integer") long statType)             //StatType
    {
        int[] quotaCodes = RetentionLostSimStatQuotaArrayData.quotaCodes(quotas, dayArray);
        RetentionLostSimStatItem[] items = RetentionLostSimStat.collect(DateSet.deserialize(initDates).toEpochMillisArray(),
                RetentionLostDateSimStatCollectAggFunction.returns(returnDateValues), 1, window, unit);
        RetentionLostSimStatQuotaArrayData data = new RetentionLostSimStatQuotaArrayData(
                items, items.length, statType, quotaCodes, RetentionLostSimStatQuotaArrayData.days(dayArray));
        state.setData(state.getData() == null ? data : RetentionLostSimStat.merge(state.getData(), data));
    }

    @CombineFunction
    public static void combine(@AggregationState RetentionLostSimStatQuotaArrayDataState state,
                               @AggregationState RetentionLostSimStatQuotaArrayDataState otherState)
    {
        if (state.getData() == null) {
            state.setData(otherState.getData());
        }
        else if (otherState.getData() != null) {
            state.setData(RetentionLostSimStat.merge(state.getData(), otherState.getData()));
        }
    }

    @OutputFunction("map(timestamp(3),array(double))")
    public static void output(@AggregationState RetentionLostSimStatQuotaArrayDataState state, BlockBuilder out)
    {
        writeMap(state.getData(), out);
    }

    /**
     * Writes the quota values by initial date, in row order, or NULL for an empty group.
     */
    public static void writeMap(RetentionLostSimStatQuotaArrayData data, BlockBuilder out)
    {
        if (data == null || data.getRowCount() == 0) {
            out.appendNull();
            return;
        }
        ArrayType arrayType = new ArrayType(DoubleType.DOUBLE);
        BlockBuilder singleMapBlockBuilder = out.beginBlockEntry();
        for (Map.Entry<Long, double[]> entry : data.toMap().entrySet()) {
            TimestampType.TIMESTAMP_MILLIS.writeLong(singleMapBlockBuilder, DateTimes.millisToMicros(entry.getKey()));
            double[] array = entry.getValue();
            LongArrayBlockBuilder blockBuilder = new LongArrayBlockBuilder(null, array.length);
            for (double value : array) {
                DoubleType.DOUBLE.writeDouble(blockBuilder, value);
            }
            arrayType.writeObject(singleMapBlockBuilder, blockBuilder.build());
        }
        out.closeEntry();
    }
}
