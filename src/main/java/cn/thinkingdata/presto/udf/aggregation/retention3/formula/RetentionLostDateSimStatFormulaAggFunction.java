package cn.thinkingdata.presto.udf.aggregation.retention3.formula;

import cn.thinkingdata.presto.udf.aggregation.collect.DateValues;
import cn.thinkingdata.presto.udf.aggregation.retention3.RetentionLostDateAggFunction3;
import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostDateSimStatCollectAggFunction;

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
 * retention_lost_date_sim_stat_formula_collect_agg for initial dates and valued returns given as
 * SQL values: an array of timestamps and a map from return time to its array of values.
 */
@AggregationFunction("retention_lost_date_sim_stat_formula_agg")
public class RetentionLostDateSimStatFormulaAggFunction {

    private RetentionLostDateSimStatFormulaAggFunction() {
    }

    @InputFunction
    @LiteralParameters("x")
    public static void input(@AggregationState RetentionLostSimStatFormulaState state,
                             @SqlType("array(timestamp(3))") Block initDates,
                             @SqlType("map(timestamp(3),array(double))") Block returnDateValues,
                             @SqlType("integer") long window,
                             @SqlType("varchar(x)") Slice unit,
                             @SqlType("integer") long statType) {
        // A map block holds its keys and values in alternate positions.
        DateValues[] returns = new DateValues[returnDateValues.getPositionCount() / 2];
        for (int i = 0; i < returns.length; i++) {
            Block valueArray = returnDateValues.getObject(2 * i + 1, Block.class);
            RetentionLostSimStatFormula.checkValueCount(valueArray.getPositionCount());
            double[] values = new double[RetentionLostSimStatFormula.VALUE_COUNT];
            for (int j = 0; j < values.length; j++) {
                values[j] = DoubleType.DOUBLE.getDouble(valueArray, j);
            }
            returns[i] = new DateValues(TimestampType.TIMESTAMP_MILLIS.getLong(returnDateValues, 2 * i), values);
        }
        RetentionLostDateSimStatFormulaCollectAggFunction.input(state,
                RetentionLostDateAggFunction3.toSortedMillis(initDates), returns, window, unit, statType);
    }

    @CombineFunction
    public static void combine(@AggregationState RetentionLostSimStatFormulaState state,
                               @AggregationState RetentionLostSimStatFormulaState otherState) {
        RetentionLostDateSimStatFormulaCollectAggFunction.combine(state, otherState);
    }

    @OutputFunction(StandardTypes.VARCHAR)
    public static void output(@AggregationState RetentionLostSimStatFormulaState state, BlockBuilder out) {
        RetentionLostDateSimStatCollectAggFunction.writeJson(state.getData(), out);
    }
}
