package cn.thinkingdata.presto.udf.aggregation.retention3.formula;

import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostSimStat;
import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostSimStatItem;

import io.trino.spi.TrinoException;

import static io.trino.spi.StandardErrorCode.INVALID_FUNCTION_ARGUMENT;

/**
 * A RetentionLostSimStat table whose rows carry the sums of two values per return; the statistic
 * reported under RetentionType.SIM_STAT is the ratio of value 0's statistic to value 1's, and no
 * undivided sums are reported.
 */
public class RetentionLostSimStatFormula extends RetentionLostSimStat {

    /**
     * The values of a return the formula reads.
     */
    public static final int VALUE_COUNT = 2;

    public RetentionLostSimStatFormula(RetentionLostSimStatItem[] table, int rowCount, long statType) {
        super(table, rowCount, statType);
    }

    /**
     * Fails when returns carry fewer values than the formula reads.
     */
    public static void checkValueCount(long valueCount) {
        if (valueCount < VALUE_COUNT) {
            throw new TrinoException(INVALID_FUNCTION_ARGUMENT,
                    "the formula needs " + VALUE_COUNT + " values per return, got " + valueCount);
        }
    }

    /**
     * Value 0's statistic over value 1's, slot by slot; 0 where the divisor is 0.
     */
    public static double[] ratio(RetentionLostSimStatItem item, long statType) {
        double[] result = statistic(item, 0, statType);
        double[] divisor = statistic(item, 1, statType);
        for (int k = 0; k < result.length; k++) {
            result[k] = divide(result[k], divisor[k]);
        }
        return result;
    }

    @Override
    protected RetentionLostSimStatFormula withTable(RetentionLostSimStatItem[] table, int rowCount) {
        return new RetentionLostSimStatFormula(table, rowCount, getStatType());
    }

    @Override
    protected double[] rowStatistic(RetentionLostSimStatItem item) {
        return ratio(item, getStatType());
    }

    @Override
    protected double[] rowOriginStatistic(RetentionLostSimStatItem item) {
        return null;
    }
}
