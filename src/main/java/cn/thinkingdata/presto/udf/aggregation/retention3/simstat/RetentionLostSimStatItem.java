/*
 * One row of a retention table with a statistic: the retention and loss counts of one initial
 * date, and the sums of the returns' values in the same periods.
 */
package cn.thinkingdata.presto.udf.aggregation.retention3.simstat;

public class RetentionLostSimStatItem
{
    /**
     * [initDate, M retention counts, M loss counts], the row of
     * RetentionLostDateCollectAggFunction.getRetentionLostForInitDate.
     */
    private final long[] retentionLost;
    /**
     * M sums per value: slot 0 the sum over periods 0 to window, slot k + 1 the sum of period k.
     * A formula row holds the M sums of value 0 followed by the M sums of value 1.
     */
    private final double[] simStat;

    public RetentionLostSimStatItem(long[] retentionLost, double[] simStat)
    {
        this.retentionLost = retentionLost;
        this.simStat = simStat;
    }

    public long[] getRetentionLost()
    {
        return retentionLost;
    }

    public double[] getSimStat()
    {
        return simStat;
    }
}
