/*
 * Holds a retention table with a statistic of the returns' values, one row per initial date in
 * ascending date order, and the StatType code that says how output turns the summed values into
 * the statistic. The static members are the rules the simstat and formula aggregations share:
 * collect builds the rows of one user, merge sums tables by date, statistic and divide compute
 * the reported values. Subclasses keep the table and change only what is reported or carried.
 */
package cn.thinkingdata.presto.udf.aggregation.retention3.simstat;

import cn.thinkingdata.presto.udf.aggregation.collect.DateValues;
import cn.thinkingdata.presto.udf.aggregation.retention3.RetentionLostData;
import cn.thinkingdata.presto.udf.aggregation.retention3.RetentionLostDateCollectAggFunction;
import cn.thinkingdata.presto.udf.aggregation.retention3.RetentionType;
import cn.thinkingdata.presto.udf.util.ChronologyUtil;
import cn.thinkingdata.presto.udf.util.DateTimes;

import com.alibaba.fastjson.JSON;

import io.airlift.slice.SizeOf;
import io.airlift.slice.Slice;
import io.trino.spi.TrinoException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableInt;
import org.joda.time.DateTimeField;
import org.joda.time.chrono.ISOChronology;
import org.openjdk.jol.info.ClassLayout;

import static io.trino.spi.StandardErrorCode.INVALID_FUNCTION_ARGUMENT;

public class RetentionLostSimStat
{
    private static final long INSTANCE_SIZE = ClassLayout.parseClass(RetentionLostSimStat.class).instanceSize();
    private static final long ITEM_SIZE = ClassLayout.parseClass(RetentionLostSimStatItem.class).instanceSize();

    /**
     * Rows ascending by initial date; merge may sum into them in place. After a merge with
     * matching dates the array can be longer than rowCount, with null trailing slots.
     */
    private final RetentionLostSimStatItem[] table;
    private final int rowCount;
    private final long statType;

    public RetentionLostSimStat(RetentionLostSimStatItem[] table, int rowCount, long statType)
    {
        this.table = table;
        this.rowCount = rowCount;
        this.statType = statType;
    }

    public RetentionLostSimStatItem[] getTable()
    {
        return table;
    }

    public int getRowCount()
    {
        return rowCount;
    }

    public long getStatType()
    {
        return statType;
    }

    /**
     * The rows of one user, one per distinct initial date: the retention and loss row of
     * getRetentionLostForInitDate, and for each of the first valueCount values of the returns
     * its sum per period (slot k + 1 for period k, slot 0 for periods 0 to window together),
     * over the returns that the counts' rule places in those periods. initDates are epoch millis
     * and returns keep the epoch micros they were collected with; both are sorted here, as that
     * rule needs them ascending.
     */
    public static RetentionLostSimStatItem[] collect(long[] initDates, DateValues[] returns, int valueCount,
                                                     long window, Slice unit)
    {
        long[] initMillis = Arrays.stream(initDates).sorted().distinct().toArray();
        Arrays.sort(returns, Comparator.comparingLong(dv -> dv.epochMicros));
        long[] returnMillis = new long[returns.length];
        for (int r = 0; r < returns.length; r++) {
            returnMillis[r] = DateTimes.microsToMillis(returns[r].epochMicros);
        }
        DateTimeField field = ChronologyUtil.getRetentionTimestampField(ISOChronology.getInstanceUTC(), unit);
        RetentionLostSimStatItem[] items = new RetentionLostSimStatItem[initMillis.length];
        MutableInt startIndex = new MutableInt();
        int m = (int) window + 2;
        for (int i = 0; i < initMillis.length; i++) {
            double[] simStat = new double[valueCount * m];
            long[] retentionLost = RetentionLostDateCollectAggFunction.getRetentionLostForInitDate(
                    returnMillis, (int) window, field, startIndex, initMillis[i], (returnIndex, period) -> {
                        for (int j = 0; j < valueCount; j++) {
                            simStat[j * m] += returns[returnIndex].values[j];
                            simStat[j * m + period + 1] += returns[returnIndex].values[j];
                        }
                    });
            items[i] = new RetentionLostSimStatItem(retentionLost, simStat);
        }
        return items;
    }

    /**
     * A two-pointer merge of two tables ascending by initial date, like
     * RetentionLostQuotaArrayData.merge: rows of equal dates are summed into o1's row in place.
     * The result is o1's kind of data with o1's other fields; an empty side gives the other one.
     */
    @SuppressWarnings("unchecked")
    public static <T extends RetentionLostSimStat> T merge(T o1, T o2)
    {
        int rowCnt1 = o1.getRowCount();
        int rowCnt2 = o2.getRowCount();
        if (rowCnt2 == 0) {
            return o1;
        }
        if (rowCnt1 == 0) {
            return o2;
        }

        RetentionLostSimStatItem[] result = new RetentionLostSimStatItem[rowCnt1 + rowCnt2];
        RetentionLostSimStatItem[] table1 = o1.getTable();
        RetentionLostSimStatItem[] table2 = o2.getTable();
        int idx1 = 0;
        int idx2 = 0;
        int i = 0;
        while (idx1 < rowCnt1 || idx2 < rowCnt2) {
            if (idx1 == rowCnt1) {
                result[i++] = table2[idx2++];
            }
            else if (idx2 == rowCnt2) {
                result[i++] = table1[idx1++];
            }
            else {
                RetentionLostSimStatItem r1 = table1[idx1];
                RetentionLostSimStatItem r2 = table2[idx2];
                long d1 = r1.getRetentionLost()[0];
                long d2 = r2.getRetentionLost()[0];
                if (d1 < d2) {
                    result[i++] = r1;
                    idx1++;
                }
                else if (d1 > d2) {
                    result[i++] = r2;
                    idx2++;
                }
                else {
                    long[] counts = r1.getRetentionLost();
                    for (int m = 1; m < counts.length; m++) {
                        counts[m] += r2.getRetentionLost()[m];
                    }
                    double[] sums = r1.getSimStat();
                    for (int m = 0; m < sums.length; m++) {
                        sums[m] += r2.getSimStat()[m];
                    }
                    result[i++] = r1;
                    idx1++;
                    idx2++;
                }
            }
        }
        return (T) o1.withTable(result, i);
    }

    /**
     * This data with another table in place of its own.
     */
    protected RetentionLostSimStat withTable(RetentionLostSimStatItem[] table, int rowCount)
    {
        return new RetentionLostSimStat(table, rowCount, statType);
    }

    /**
     * The statistic of value valueIndex of a row, by statType: per period (slot k + 1) the sum of
     * period k, or over periods 0 to k for the phase types; the averages divide by the users
     * retained in period k, or by the users with a return in periods 0 to k (the base less those
     * lost by period k). Slot 0 is the sum over the whole window, averaged over the base.
     */
    public static double[] statistic(RetentionLostSimStatItem item, int valueIndex, long statType)
    {
        long[] retentionLost = item.getRetentionLost();
        int m = (retentionLost.length - 1) / 2;
        double[] sums = Arrays.copyOfRange(item.getSimStat(), valueIndex * m, valueIndex * m + m);
        long base = retentionLost[1];
        double[] result = new double[m];
        double phaseSum = 0;
        for (int k = 1; k < m; k++) {
            phaseSum += sums[k];
            switch ((int) statType) {
                case StatType.TIME_UNIT_SUM:
                    result[k] = sums[k];
                    break;
                case StatType.TIME_UNIT_AVG_BY_USER:
                    result[k] = divide(sums[k], retentionLost[1 + k]);
                    break;
                case StatType.TIME_PHASE_SUM:
                    result[k] = phaseSum;
                    break;
                case StatType.TIME_PHASE_AVG_BY_USER:
                    result[k] = divide(phaseSum, base - retentionLost[1 + m + k]);
                    break;
                default:
                    throw new TrinoException(INVALID_FUNCTION_ARGUMENT, "Illegal statType:" + statType);
            }
        }
        boolean byUser = statType == StatType.TIME_UNIT_AVG_BY_USER || statType == StatType.TIME_PHASE_AVG_BY_USER;
        result[0] = byUser ? divide(sums[0], base) : sums[0];
        return result;
    }

    /**
     * The quotient, or 0 when the divisor is 0.
     */
    public static double divide(double dividend, double divisor)
    {
        return divisor == 0 ? 0 : dividend / divisor;
    }

    /**
     * The statistic reported for a row under RetentionType.SIM_STAT.
     */
    protected double[] rowStatistic(RetentionLostSimStatItem item)
    {
        return statistic(item, 0, statType);
    }

    /**
     * The undivided sums reported under RetentionType.SIM_ORIGIN_STAT, or null for none.
     */
    protected double[] rowOriginStatistic(RetentionLostSimStatItem item)
    {
        long sumType = statType == StatType.TIME_UNIT_AVG_BY_USER ? StatType.TIME_UNIT_SUM
                : statType == StatType.TIME_PHASE_AVG_BY_USER ? StatType.TIME_PHASE_SUM : statType;
        return statistic(item, 0, sumType);
    }

    /**
     * The JSON that ta_retention_extract reads: key 0 maps each initial date (epoch millis) to
     * its retention counts, key 1 to its loss counts, key 2 to its statistic and key 202 to its
     * undivided sums.
     */
    public String toJson()
    {
        Map<Integer, Map<Long, Object>> result = new LinkedHashMap<>();
        Map<Long, Object> simStat = new LinkedHashMap<>();
        Map<Long, Object> originStat = new LinkedHashMap<>();
        for (int i = 0; i < rowCount; i++) {
            RetentionLostSimStatItem item = table[i];
            long[] row = item.getRetentionLost();
            RetentionLostData.putRow(result, row);
            simStat.put(row[0], rowStatistic(item));
            double[] origin = rowOriginStatistic(item);
            if (origin != null) {
                originStat.put(row[0], origin);
            }
        }
        result.put((int) RetentionType.SIM_STAT, simStat);
        if (!originStat.isEmpty()) {
            result.put((int) RetentionType.SIM_ORIGIN_STAT, originStat);
        }
        return JSON.toJSONString(result);
    }

    public long estimateMemorySize()
    {
        long rowSize = 0;
        if (rowCount > 0) {
            // 假定每行元素数相同
            rowSize = ITEM_SIZE + SizeOf.sizeOf(table[0].getRetentionLost()) + SizeOf.sizeOf(table[0].getSimStat());
        }
        return INSTANCE_SIZE + SizeOf.sizeOf(table) + rowSize * rowCount;
    }
}
