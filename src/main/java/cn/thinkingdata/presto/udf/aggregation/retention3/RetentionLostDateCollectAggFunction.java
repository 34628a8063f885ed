package cn.thinkingdata.presto.udf.aggregation.retention3;

import cn.thinkingdata.presto.udf.aggregation.collect.DateSet;
import cn.thinkingdata.presto.udf.util.ChronologyUtil;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.AggregationState;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.LiteralParameters;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.VarcharType;

import org.apache.commons.lang3.mutable.MutableInt;
import org.joda.time.DateTimeField;
import org.joda.time.chrono.ISOChronology;

/**
 * 留存流失: one user's initial dates and return dates, both {@code ta_date_collect} sets, give one
 * row per initial date; the rows of all users are summed by date and written as the JSON that
 * {@code ta_retention_extract} reads.
 */
@AggregationFunction("retention_lost_date_collect_agg")
public class RetentionLostDateCollectAggFunction {

    private RetentionLostDateCollectAggFunction() {
    }

    @InputFunction
    @LiteralParameters("x")
    public static void input(@AggregationState RetentionLostDataState state,
                             @SqlType("varbinary") Slice initDates,      //有序的，初始日期列表
                             @SqlType("varbinary") Slice returnDates,    //有序的，回访日期列表
                             @SqlType("integer") long window,            //留存时间
                             @SqlType("varchar(x)") Slice unit) {        //计算单位
        addUser(state,
                DateSet.deserialize(initDates).toEpochMillisArray(),
                DateSet.deserialize(returnDates).toEpochMillisArray(),
                window,
                unit);
    }

    @CombineFunction
    public static void combine(@AggregationState RetentionLostDataState state,
                               @AggregationState RetentionLostDataState otherState) {
        if (state.getData() == null) {
            state.setData(otherState.getData());
        } else if (otherState.getData() != null) {
            state.setData(RetentionLostData.merge(state.getData(), otherState.getData()));
        }
    }

    @OutputFunction(StandardTypes.VARCHAR)
    public static void output(@AggregationState RetentionLostDataState state, BlockBuilder out) {
        RetentionLostData data = state.getData();
        if (data == null || data.getRowCount() == 0) {
            out.appendNull();
        } else {
            VarcharType.VARCHAR.writeSlice(out, Slices.utf8Slice(data.toJSONString()));
        }
    }

    /**
     * Builds the rows of one user, one per initial date, and merges them into the state.
     *
     * @param initMillis   ascending initial dates in epoch millis
     * @param returnMillis ascending return dates in epoch millis
     */
    static void addUser(RetentionLostDataState state, long[] initMillis, long[] returnMillis, long window, Slice unit) {
        DateTimeField field = ChronologyUtil.getRetentionTimestampField(ISOChronology.getInstanceUTC(), unit);
        long[][] table = new long[initMillis.length][];
        MutableInt startIndex = new MutableInt();
        for (int i = 0; i < initMillis.length; i++) {
            table[i] = getRetentionLostForInitDate(returnMillis, (int) window, field, startIndex, initMillis[i]);
        }
        RetentionLostData data = new RetentionLostData(table, table.length);
        if (state.getData() == null) {
            state.setData(data);
        } else {
            state.setData(RetentionLostData.merge(state.getData(), data));
        }
    }

    /**
     * Receives each return that falls in the window of an initial date.
     */
    @FunctionalInterface
    public interface ReturnVisitor {
        /**
         * @param returnIndex index of the return in the array passed to the traversal
         * @param period      unit periods from the initial date to the return, 0 to window
         */
        void visit(int returnIndex, int period);
    }

    /**
     * One retention and loss row for one initial date of one user.
     *
     * @see #getRetentionLostForInitDate(long[], int, DateTimeField, MutableInt, long, ReturnVisitor)
     */
    public static long[] getRetentionLostForInitDate(long[] returnMillis, int window, DateTimeField unit,
                                                     MutableInt startIndex, long initMillis) {
        return getRetentionLostForInitDate(returnMillis, window, unit, startIndex, initMillis, null);
    }

    /**
     * Returns {@code [initDate, m retention counts, m loss counts]} with {@code m = window + 2}:
     * initDate is initMillis floored to the unit, slot 0 of each half is 1 (the user is in the
     * base), retention slot k + 1 is 1 when a return falls in the period k units after the initial
     * one (for k = 0 at or after initMillis), and loss slot k + 1 is 1 when no return falls in
     * periods 0 to k. For example, with unit day and window 2, an initial date on day 1 and one
     * return on day 2 give {@code [day1, 1, 0, 1, 0, 1, 1, 0, 0]}.
     *
     * @param returnMillis ascending return dates in epoch millis
     * @param startIndex   first return that may still count; returns before initMillis are
     *                     skipped for good, so the initial dates of one user must come ascending
     * @param visitor      if not null, is given every return in periods 0 to window
     */
    public static long[] getRetentionLostForInitDate(long[] returnMillis, int window, DateTimeField unit,
                                                     MutableInt startIndex, long initMillis, ReturnVisitor visitor) {
        int m = window + 2;
        long[] row = new long[1 + 2 * m];
        long initDate = unit.roundFloor(initMillis);
        row[0] = initDate;
        row[1] = 1;
        row[1 + m] = 1;

        int idx = startIndex.intValue();
        while (idx < returnMillis.length && returnMillis[idx] < initMillis) {
            idx++;
        }
        startIndex.setValue(idx);

        // 首次回访所在的周期, window + 1 表示窗口内没有回访
        int firstPeriod = window + 1;
        for (int k = 0; k <= window && idx < returnMillis.length; k++) {
            long periodEnd = unit.add(initDate, k + 1);
            while (idx < returnMillis.length && returnMillis[idx] < periodEnd) {
                row[2 + k] = 1;
                firstPeriod = Math.min(firstPeriod, k);
                if (visitor != null) {
                    visitor.visit(idx, k);
                }
                idx++;
            }
        }
        for (int k = 0; k < firstPeriod; k++) {
            row[m + 2 + k] = 1;
        }
        return row;
    }
}
