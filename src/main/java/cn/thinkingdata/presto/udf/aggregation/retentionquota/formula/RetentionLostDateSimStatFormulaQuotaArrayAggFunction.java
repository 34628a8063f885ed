package cn.thinkingdata.presto.udf.aggregation.retentionquota.formula;

import cn.thinkingdata.presto.udf.aggregation.collect.DateSet;
import cn.thinkingdata.presto.udf.aggregation.retention3.formula.RetentionLostDateSimStatFormulaCollectAggFunction;
import cn.thinkingdata.presto.udf.aggregation.retention3.formula.RetentionLostSimStatFormula;
import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostSimStat;
import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostSimStatItem;
import cn.thinkingdata.presto.udf.aggregation.retentionquota.simstat.RetentionLostDateSimStatQuotaArrayAggFunction;
import cn.thinkingdata.presto.udf.aggregation.retentionquota.simstat.RetentionLostSimStatQuotaArrayData;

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

/**
 * 留存按需指标信息(含回访公式指标统计): the quota twin of
 * retention_lost_date_sim_stat_formula_collect_agg, where SIM_STAT reads the formula's ratio.
 * map(timestamp,array(double))
 */
@AggregationFunction("retention_lost_date_sim_stat_formula_quota_array_agg")
public class RetentionLostDateSimStatFormulaQuotaArrayAggFunction
{
    private RetentionLostDateSimStatFormulaQuotaArrayAggFunction()
    {
    }

    @InputFunction
    @LiteralParameters("x")
    public static void input(@AggregationState RetentionLostSimStatFormulaQuotaArrayDataState state,
                             @SqlType("varbinary") Slice initDates,         //ta_date_collect 的初始事件时间
                             @SqlType("varbinary") Slice returnDateValues,  //ta_date_value_array_collect 的回访时间及数值
                             @SqlType("integer") long valueCount,           //每次回访的数值个数
                             @SqlType("array(varchar)") Block quotas,       //按需指标信息
                             @SqlType("array(bigint)") Block dayArray,      //天数数组
                             @SqlType("integer") long window,               //留存时间
                             @SqlType("varchar(x)") Slice unit,             //计算单位
                             @SqlType("integer") long statType)             //StatType
    {
        int[] quotaCodes = RetentionLostSimStatQuotaArrayData.quotaCodes(quotas, dayArray);
        RetentionLostSimStatItem[] items = RetentionLostSimStat.collect(DateSet.deserialize(initDates).toEpochMillisArray(),
                RetentionLostDateSimStatFormulaCollectAggFunction.returns(returnDateValues, valueCount),
                RetentionLostSimStatFormula.VALUE_COUNT, window, unit);
        RetentionLostSimStatFormulaQuotaArrayData data = new RetentionLostSimStatFormulaQuotaArrayData(
                items, items.length, statType, quotaCodes, RetentionLostSimStatQuotaArrayData.days(dayArray));
        state.setData(state.getData() == null ? data : RetentionLostSimStat.merge(state.getData(), data));
    }

    @CombineFunction
    public static void combine(@AggregationState RetentionLostSimStatFormulaQuotaArrayDataState state,
                               @AggregationState RetentionLostSimStatFormulaQuotaArrayDataState otherState)
    {
        if (state.getData() == null) {
            state.setData(otherState.getData());
        }
        else if (otherState.getData() != null) {
            state.setData(RetentionLostSimStat.merge(state.getData(), otherState.getData()));
        }
    }

    @OutputFunction("map(timestamp(3),array(double))")
    public static void output(@AggregationState RetentionLostSimStatFormulaQuotaArrayDataState state, BlockBuilder out)
    {
        RetentionLostDateSimStatQuotaArrayAggFunction.writeMap(state.getData(), out);
    }
}
