/*
 * A RetentionLostSimStat table with the quota codes and day offsets that say which values to
 * report, the sim-stat twin of RetentionLostQuotaArrayData. toMap reports the count quotas by
 * RetentionLostQuotaArrayData.quotaValue and SIM_STAT as the statistic of the day.
 */
package cn.thinkingdata.presto.udf.aggregation.retentionquota.simstat;

import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostSimStat;
import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostSimStatItem;
import cn.thinkingdata.presto.udf.aggregation.retentionquota.RetentionLostQuotaArrayData;
import cn.thinkingdata.presto.udf.aggregation.retentionquota.RetentionQuotaType;

import com.google.common.base.Preconditions;

import io.airlift.slice.SizeOf;
import io.trino.spi.block.Block;
import io.trino.spi.type.BigintType;
import io.trino.spi.type.VarcharType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class RetentionLostSimStatQuotaArrayData extends RetentionLostSimStat
{
    /**
     * Parallel arrays: quota code j is reported for day offset retentionDays[j].
     */
    private final int[] quotaTypes;
    private final int[] retentionDays;

    public RetentionLostSimStatQuotaArrayData(RetentionLostSimStatItem[] table, int rowCount, long statType,
                                              int[] quotaTypes, int[] retentionDays)
    {
        super(table, rowCount, statType);
        this.quotaTypes = quotaTypes;
        this.retentionDays = retentionDays;
    }

    public int[] getQuotaTypes()
    {
        return quotaTypes;
    }

    public int[] getRetentionDays()
    {
        return retentionDays;
    }

    @Override
    protected RetentionLostSimStatQuotaArrayData withTable(RetentionLostSimStatItem[] table, int rowCount)
    {
        return new RetentionLostSimStatQuotaArrayData(table, rowCount, getStatType(), quotaTypes, retentionDays);
    }

    /**
     * The codes of the quota names, which pair with the days at the same positions, as
     * retention_lost_date_quota_array_agg reads them.
     */
    public static int[] quotaCodes(Block quotas, Block dayArray)
    {
        int quotaCount = quotas.getPositionCount();
        Preconditions.checkArgument(quotaCount > 0, "quotaTypes type array is empty");
        Preconditions.checkArgument(quotaCount == dayArray.getPositionCount(), "retentionDays size error");
        int[] quotaCodes = new int[quotaCount];
        for (int i = 0; i < quotaCount; i++) {
            quotaCodes[i] = RetentionQuotaType.from(VarcharType.VARCHAR.getSlice(quotas, i).toStringUtf8()).getCode();
        }
        return quotaCodes;
    }

    /**
     * The days of an array(bigint).
     */
    public static int[] days(Block dayArray)
    {
        int[] days = new int[dayArray.getPositionCount()];
        for (int i = 0; i < days.length; i++) {
            days[i] = (int) BigintType.BIGINT.getLong(dayArray, i);
        }
        return days;
    }

    /**
     * 初始日期 -> 按指标顺序排列的指标值
     */
    public Map<Long, double[]> toMap()
    {
        Map<Long, double[]> result = new LinkedHashMap<>();
        for (int i = 0; i < getRowCount(); i++) {
            RetentionLostSimStatItem item = getTable()[i];
            long[] row = item.getRetentionLost();
            int m = (row.length - 1) / 2;
            long[] retentionArr = Arrays.copyOfRange(row, 1, 1 + m);
            long[] lostArr = Arrays.copyOfRange(row, 1 + m, row.length);
            double[] simStat = rowStatistic(item);

            double[] doubles = new double[quotaTypes.length];
            for (int j = 0; j < quotaTypes.length; j++) {
                RetentionQuotaType retentionQuotaType = RetentionQuotaType.of(quotaTypes[j]);
                int retentionDay = retentionDays[j];
                doubles[j] = retentionQuotaType == RetentionQuotaType.SIM_STAT
                        ? simStat[retentionDay + 1]
                        : RetentionLostQuotaArrayData.quotaValue(retentionQuotaType, retentionArr, lostArr, retentionDay);
            }
            result.put(row[0], doubles);
        }
        return result;
    }

    @Override
    public long estimateMemorySize()
    {
        return super.estimateMemorySize() + SizeOf.sizeOf(quotaTypes) + SizeOf.sizeOf(retentionDays);
    }
}
