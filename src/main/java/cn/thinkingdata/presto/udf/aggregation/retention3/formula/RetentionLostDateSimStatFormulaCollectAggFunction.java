package cn.thinkingdata.presto.udf.aggregation.retention3.formula;

import cn.thinkingdata.presto.udf.aggregation.collect.DateSet;
import cn.thinkingdata.presto.udf.aggregation.collect.DateValueArrayCollectFunction;
import cn.thinkingdata.presto.udf.aggregation.collect.DateValues;
import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostDateSimStatCollectAggFunction;
import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostSimStat;
import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostSimStatItem;

import io.airlift.slice.Slice;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.AggregationState;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.LiteralParameters;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.StandardTypes;

/**
 * 留存流失及回访公式指标统计: the rows of retention_lost_date_sim_stat_collect_agg over returns
 * that ta_date_value_array_collect collected with valueCount values each, reported as the JSON of
 * RetentionLostSimStatFormula.
 */
@AggregationFunction("retention_lost_date_sim_stat_formula_collect_agg")
public class RetentionLostDateSimStatFormulaCollectAggFunction {

    private RetentionLostDateSimStatFormulaCollectAggFunction() {
    }

    @InputFunction
    @LiteralParameters("x")
    public static void input(@AggregationState RetentionLostSimStatFormulaState state,
                             @SqlType("varbinary") Slice initDates,
                             @SqlType("varbinary") Slice returnDateValues,
                             @SqlType("integer") long valueCount,
                             @SqlType("integer") long window,
                             @SqlType("varchar(x)") Slice unit,
                             @SqlType("integer") long statType) {
        input(state, DateSet.deserialize(initDates).toEpochMillisArray(), returns(returnDateValues, valueCount),
                window, unit, statType);
    }

    /**
     * The returns that ta_date_value_array_collect collected with valueCount values each.
     */
    public static DateValues[] returns(Slice returnDateValues, long valueCount) {
        RetentionLostSimStatFormula.checkValueCount(valueCount);
        return DateValueArrayCollectFunction.deserialize(returnDateValues, valueCount);
    }

    /**
     * Adds the rows of one user, from initial dates in epoch millis and returns with two values
     * or more.
     */
    static void input(RetentionLostSimStatFormulaState state, long[] initDates, DateValues[] returns,
                      long window, Slice unit, long statType) {
        RetentionLostSimStatItem[] items = RetentionLostSimStat.collect(initDates, returns,
                RetentionLostSimStatFormula.VALUE_COUNT, window, unit);
        RetentionLostSimStatFormula data = new RetentionLostSimStatFormula(items, items.length, statType);
        state.setData(state.getData() == null ? data : RetentionLostSimStat.merge(state.getData(), data));
    }

    @CombineFunction
    public static void combine(@AggregationState RetentionLostSimStatFormulaState state,
                               @AggregationState RetentionLostSimStatFormulaState otherState) {
        if (state.getData() == null) {
            state.setData(otherState.getData());
        } else if (otherState.getData() != null) {
            state.setData(RetentionLostSimStat.merge(state.getData(), otherState.getData()));
        }
    }

    @OutputFunction(StandardTypes.VARCHAR)
    public static void output(@AggregationState RetentionLostSimStatFormulaState state, BlockBuilder out) {
        RetentionLostDateSimStatCollectAggFunction.writeJson(state.getData(), out);
    }
}
