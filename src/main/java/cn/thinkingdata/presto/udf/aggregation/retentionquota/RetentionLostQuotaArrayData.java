/*
 * Holds a table of count rows, one per initial date, along with the quota codes and day offsets
 * that say which values to report. merge combines two tables sorted by the date in slot 0 into one
 * sorted table and sums rows that share a date. toMap turns each row into the requested quota
 * values, and estimateMemorySize feeds Trino's memory accounting. All rows are assumed to have the
 * same length, so the size estimate and the serializer read only the first row's length.
 */
package cn.thinkingdata.presto.udf.aggregation.retentionquota;

import io.airlift.slice.SizeOf;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.openjdk.jol.info.ClassLayout;

public class RetentionLostQuotaArrayData
{
    private static final long INSTANCE_SIZE = ClassLayout.parseClass(RetentionLostQuotaArrayData.class)
            .instanceSize();

    /**
     * Each row is [initialDate, m retention counts, m loss counts]. Rows are kept in ascending
     * initialDate order and may be shared with, and changed by, merge.
     */
    private final long[][] table;
    /**
     * Number of valid rows. After a merge with matching dates the table array can be longer than
     * this, with null trailing slots.
     */
    private final int rowCount;
    /**
     * Parallel arrays: quota code j is reported for day offset retentionDays[j].
     */
    private final int[] quotaTypes;
    private final int[] retentionDays;

    public long[][] getTable()
    {
        return table;
    }

    public int getRowCount()
    {
        return rowCount;
    }

    RetentionLostQuotaArrayData(long[][] table, int rowCount, int[] quotaTypes, int[] retentionDays)
    {
        this.table = table;
        this.rowCount = rowCount;
        this.quotaTypes = quotaTypes;
        this.retentionDays = retentionDays;
    }

    /**
     * A two-pointer merge that pairs equal dates only if both inputs are ascending by slot 0. For
     * example, dates [1,3] and [3,5] give rows 1, 3 (summed) and 5, so the row count is 3 rather
     * than 4. Quota codes and days are taken from o1 only.
     */
    static RetentionLostQuotaArrayData merge(RetentionLostQuotaArrayData o1, RetentionLostQuotaArrayData o2)
    {
        int rowCnt1 = o1.rowCount;
        int rowCnt2 = o2.rowCount;
        // An empty side returns the other object unchanged, without copying it.
        if (rowCnt2 == 0) {
            return o1;
        }
        if (rowCnt1 == 0) {
            return o2;
        }

        int rowCntResult = rowCnt1 + rowCnt2;

        long[][] result = new long[rowCntResult][];
        int mergedRowCount = mergeRows(o1.table, rowCnt1, o2.table, rowCnt2, result);
        return new RetentionLostQuotaArrayData(result, mergedRowCount, o1.quotaTypes, o1.retentionDays);
    }

    /**
     * Merges two tables ascending by date (slot 0) into result, summing the counts of rows of
     * equal dates; returns the number of rows written.
     */
    public static int mergeRows(long[][] table1, int rowCnt1, long[][] table2, int rowCnt2, long[][] result)
    {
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
                long[] r1 = table1[idx1];
                long[] r2 = table2[idx2];
                long d1 = r1[0];
                long d2 = r2[0];
                if (d1 < d2) {
                    result[i++] = r1;
                    idx1++;
                }
                else if (d1 > d2) {
                    result[i++] = r2;
                    idx2++;
                }
                else {
                    // For equal dates the second row's counts are added into r1 in place, so o1's
                    // row array is altered and reused. The loop reads r2 at every index of r1, so
                    // r2 must be at least as long.
                    int len = r1.length;
                    for (int m = 1; m < len; m++) {
                        r1[m] += r2[m];
                    }
                    result[i++] = r1;
                    idx1++;
                    idx2++;
                }
            }
        }
        return i;
    }

    /**
     * 初始日期 -> 按指标顺序排列的指标值
     */
    public Map<Long, double[]> toMap()
    {
        Map<Long, double[]> result = new LinkedHashMap<>();
        int m = 0;
        for (int i = 0; i < rowCount; i++) {
            long[] row = this.table[i];
            if (i == 0) {
                // m is the length of each count half, read from the first row. A row of length 9
                // gives m = 4, with retention counts at row[1..4] and loss counts at row[5..8].
                m = (row.length - 1) / 2;
            }
            long d = row[0];
            long[] retentionArr = Arrays.copyOfRange(row, 1, 1 + m);
            long[] lostArr = Arrays.copyOfRange(row, 1 + m, row.length);

            double[] doubles = new double[this.quotaTypes.length];
            for (int j = 0; j < this.quotaTypes.length; j++) {
                RetentionQuotaType retentionQuotaType = RetentionQuotaType.of(this.quotaTypes[j]);
                // 这里是真正的对应留存日的日期偏移，而我们的数组偏移0位置存放的是当日计算的值，所有真正的偏移是这里要进行 +1

                // 真正的留存日期偏移
                int retentionDay = this.retentionDays[j];
                doubles[j] = quotaValue(retentionQuotaType, retentionArr, lostArr, retentionDay);
            }
            result.put(d, doubles);
        }
        return result;
    }

    /**
     * The value of a count quota for a day, read from the retention and loss halves of a row.
     */
    public static double quotaValue(RetentionQuotaType retentionQuotaType, long[] retentionArr, long[] lostArr, int retentionDay)
    {
        // Slot 0 of the retention half is the base count that both rates divide by.
        Long day0RentCnt = retentionArr[0];
        // With m = 4 and retentionDay 2, the values read are retentionArr[3] (row[4]) and
        // lostArr[3] (row[8]). A day of m - 1 or more runs past the half and throws
        // ArrayIndexOutOfBoundsException.
        Long retentionNum = retentionArr[retentionDay + 1];
        Long lostNum = lostArr[retentionDay + 1];
        switch (retentionQuotaType) {
            case RETENTION_NUM:
                return retentionNum.doubleValue();
            case LOST_NUM:
                return lostNum.doubleValue();
            case RETENTION_RATE:
                // A zero base count gives a rate of 0 instead of NaN or Infinity; for
                // example, a base of 200 and a day count of 50 give 0.25.
                return (day0RentCnt == 0) ? 0 : (retentionNum.doubleValue() / day0RentCnt.intValue());
            case LOST_RATE:
                return (day0RentCnt == 0) ? 0 : (lostNum.doubleValue() / day0RentCnt.intValue());
            // SIM_STAT is not a valid quota for this table, and it aborts the whole
            // output.
            case SIM_STAT:
                throw new IllegalArgumentException("Illegal RetentionQuotaType:" + retentionQuotaType);
            default:
                return 0;
        }
    }

    int estimateMemorySize()
    {
        // The size is the instance itself, the outer array, the first row's size times rowCount,
        // and the two int arrays. The long sum is narrowed to int.
        long sz = 0;
        if (this.rowCount > 0) {
            // 假定每行元素数相同
            sz = SizeOf.sizeOf(table[0]);
        }
        return (int) (INSTANCE_SIZE + SizeOf.sizeOf(table) + (sz * rowCount) + SizeOf.sizeOf(quotaTypes) + SizeOf.sizeOf(retentionDays));
    }

    public int[] getQuotaTypes()
    {
        return quotaTypes;
    }

    public int[] getRetentionDays()
    {
        return retentionDays;
    }
}
