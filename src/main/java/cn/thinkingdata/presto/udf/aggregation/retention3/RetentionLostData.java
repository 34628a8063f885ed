package cn.thinkingdata.presto.udf.aggregation.retention3;

import cn.thinkingdata.presto.udf.aggregation.retentionquota.RetentionLostQuotaArrayData;

import com.alibaba.fastjson.JSON;

import io.airlift.slice.SizeOf;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.openjdk.jol.info.ClassLayout;

/**
 * Retention and loss counts, one row per initial date in ascending date order. Each row is
 * [initialDate, m retention counts, m loss counts], as built by
 * {@link RetentionLostDateCollectAggFunction#getRetentionLostForInitDate}.
 */
public class RetentionLostData {
    private static final long INSTANCE_SIZE = ClassLayout.parseClass(RetentionLostData.class).instanceSize();

    /**
     * Rows may be shared with, and changed by, merge; after a merge the array can be longer than
     * rowCount, with null trailing slots.
     */
    private final long[][] table;
    private final int rowCount;

    public RetentionLostData(long[][] table, int rowCount) {
        this.table = table;
        this.rowCount = rowCount;
    }

    public long[][] getTable() {
        return table;
    }

    public int getRowCount() {
        return rowCount;
    }

    /**
     * A two-pointer merge of two tables ascending by date, summing the counts of rows with equal
     * dates into o1's row.
     */
    public static RetentionLostData merge(RetentionLostData o1, RetentionLostData o2) {
        int rowCnt1 = o1.rowCount;
        int rowCnt2 = o2.rowCount;
        if (rowCnt2 == 0) {
            return o1;
        }
        if (rowCnt1 == 0) {
            return o2;
        }
        long[][] result = new long[rowCnt1 + rowCnt2][];
        int mergedRowCount = RetentionLostQuotaArrayData.mergeRows(o1.table, rowCnt1, o2.table, rowCnt2, result);
        return new RetentionLostData(result, mergedRowCount);
    }

    /**
     * {"0": {initialDate: retention counts}, "1": {initialDate: loss counts}}, the keys being
     * {@link RetentionType#RETENTION} and {@link RetentionType#LOST}.
     */
    public String toJSONString() {
        Map<Integer, Map<Long, Object>> result = new LinkedHashMap<>();
        for (int i = 0; i < rowCount; i++) {
            putRow(result, table[i]);
        }
        return JSON.toJSONString(result);
    }

    /**
     * Puts the retention and loss halves of a row under its initial date, in the maps of keys
     * {@link RetentionType#RETENTION} and {@link RetentionType#LOST}.
     */
    public static void putRow(Map<Integer, Map<Long, Object>> result, long[] row) {
        int m = (row.length - 1) / 2;
        result.computeIfAbsent((int) RetentionType.RETENTION, key -> new LinkedHashMap<>()).put(row[0], Arrays.copyOfRange(row, 1, 1 + m));
        result.computeIfAbsent((int) RetentionType.LOST, key -> new LinkedHashMap<>()).put(row[0], Arrays.copyOfRange(row, 1 + m, row.length));
    }

    public long estimateMemorySize() {
        long rowSize = 0;
        if (rowCount > 0) {
            // 假定每行元素数相同
            rowSize = SizeOf.sizeOf(table[0]);
        }
        return INSTANCE_SIZE + SizeOf.sizeOf(table) + rowSize * rowCount;
    }
}
