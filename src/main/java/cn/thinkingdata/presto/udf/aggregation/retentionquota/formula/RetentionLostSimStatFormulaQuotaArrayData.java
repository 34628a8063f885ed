package cn.thinkingdata.presto.udf.aggregation.retentionquota.formula;

import cn.thinkingdata.presto.udf.aggregation.retention3.formula.RetentionLostSimStatFormula;
import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostSimStatItem;
import cn.thinkingdata.presto.udf.aggregation.retentionquota.simstat.RetentionLostSimStatQuotaArrayData;

/**
 * The quota data of the formula: rows with the sums of two values per return, where SIM_STAT
 * reads the ratio of RetentionLostSimStatFormula.
 */
public class RetentionLostSimStatFormulaQuotaArrayData extends RetentionLostSimStatQuotaArrayData
{
    public RetentionLostSimStatFormulaQuotaArrayData(RetentionLostSimStatItem[] table, int rowCount, long statType,
                                                     int[] quotaTypes, int[] retentionDays)
    {
        super(table, rowCount, statType, quotaTypes, retentionDays);
    }

    @Override
    protected RetentionLostSimStatFormulaQuotaArrayData withTable(RetentionLostSimStatItem[] table, int rowCount)
    {
        return new RetentionLostSimStatFormulaQuotaArrayData(table, rowCount, getStatType(), getQuotaTypes(), getRetentionDays());
    }

    @Override
    protected double[] rowStatistic(RetentionLostSimStatItem item)
    {
        return RetentionLostSimStatFormula.ratio(item, getStatType());
    }
}
