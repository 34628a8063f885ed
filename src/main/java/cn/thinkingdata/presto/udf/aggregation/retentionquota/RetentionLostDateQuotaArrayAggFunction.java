/*
 * Builds a Trino aggregate that turns ordered event and return timestamps into retention and loss
 * count rows, one row per initial date, and emits a map from initial date to the requested quota
 * values. input reads the quota names and day offsets, builds one count row per event timestamp
 * and merges those rows into the state. combine merges two partial states the same way. output
 * turns the merged table into doubles through RetentionLostQuotaArrayData.toMap. The quota codes
 * and days kept are those of the left-hand data in each merge, so every call in a group should
 * pass the same quotas and days.
 */
package cn.thinkingdata.presto.udf.aggregation.retentionquota;

import cn.thinkingdata.presto.udf.aggregation.collect.DateSet;
import cn.thinkingdata.presto.udf.aggregation.retention3.RetentionLostDateCollectAggFunction;
import cn.thinkingdata.presto.udf.util.ChronologyUtil;
import cn.thinkingdata.presto.udf.util.DateTimes;

import com.google.common.base.Preconditions;

import io.airlift.slice.Slice;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.block.LongArrayBlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.AggregationState;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.LiteralParameters;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.ArrayType;
import io.trino.spi.type.BigintType;
import io.trino.spi.type.DoubleType;
import io.trino.spi.type.TimestampType;
import io.trino.spi.type.VarcharType;

import java.util.Map;

import org.apache.commons.lang3.mutable.MutableInt;
import org.joda.time.DateTimeField;
import org.joda.time.chrono.ISOChronology;

/**
 * 留存按需指标信息
 * map(timestamp,array(double))
 */
@AggregationFunction("retention_lost_date_quota_array_agg")
public class RetentionLostDateQuotaArrayAggFunction
{
    private RetentionLostDateQuotaArrayAggFunction()
    {
    }

    @InputFunction
    @LiteralParameters("x")
    public static void input(@AggregationState RetentionLostQuotaArrayDataState state,
                             @SqlType("varbinary") Slice eventTS, //有序的，事件发生时间戳列表
                             @SqlType("varbinary") Slice returnTS,            //有序的，用户回访时间戳列表
                             @SqlType("array(varchar)") Block quotas,         //按需指标信息，限制留存指标数组长度必须和天数数组大小一致
                             @SqlType("array(bigint)") Block dayArray,        //天数数组
                             @SqlType("integer") long window,                 //留存时间
                             @SqlType("varchar(x)") Slice filed)              //本次返回的计算单位
    {
        // Each quota name pairs with the day at the same position, so both arrays must be
        // non-empty and of equal length; otherwise checkArgument throws IllegalArgumentException.
        int quotaCount = quotas.getPositionCount();
        int dayArrayCount = dayArray.getPositionCount();
        Preconditions.checkArgument(quotaCount > 0, "quotaTypes type array is empty");
        Preconditions.checkArgument(quotaCount == dayArrayCount, "retentionDays size error");

        // Names become numeric codes through RetentionQuotaType.from, which ignores case and
        // throws for an unknown name. For example, quotas ['retention_rate','LOST_NUM'] with days
        // [1,7] give codes [2,3] and days [1,7].
        int[] quotaCodeArray = new int[quotaCount];
        int[] daysArray = new int[quotaCount];

        for (int i = 0; i < quotaCount; i++) {
            Slice quotaSlice = VarcharType.VARCHAR.getSlice(quotas, i);
            long day = BigintType.BIGINT.getLong(dayArray, i);
            RetentionQuotaType retentionQuotaType = RetentionQuotaType.from(quotaSlice.toStringUtf8());
            quotaCodeArray[i] = retentionQuotaType.getCode();
            daysArray[i] = (int) day;
        }

        // The time field used to bucket retention is picked from filed on the UTC ISO chronology,
        // so any period boundaries it computes are in UTC.
        ISOChronology chronology = ISOChronology.getInstanceUTC();
        DateTimeField retentionTimestampField = ChronologyUtil.getRetentionTimestampField(chronology, filed);

        // Both byte inputs are DateSet encodings decoded to epoch-millisecond arrays. The event
        // array gives one result row per element, so an empty event set yields zero rows.
        long[] initMillis = DateSet.deserialize(eventTS).toEpochMillisArray();
        long[] returnMillis = DateSet.deserialize(returnTS).toEpochMillisArray();

        final int tableRowCnt = initMillis.length;

        long[][] result = new long[tableRowCnt][];
        // The same counter is passed to the call for every initial date instead of being reset per
        // date, so any position the callee stores in it carries over to the next date.
        MutableInt startIndex = new MutableInt();

        // 按初始日期获取留存流失数据
        for (int i = 0; i < tableRowCnt; i++) {
            // Each returned row is later read with its initial date in slot 0 and counts after it.
            // merge compares slot 0, so rows must be in ascending date order for equal dates to be
            // paired.
            long timePoint = initMillis[i];
            result[i] = RetentionLostDateCollectAggFunction.getRetentionLostForInitDate(
                    returnMillis,
                    (int) window,
                    retentionTimestampField,
                    startIndex,
                    timePoint);
        }

        // The first input stores its rows directly. Later inputs are merged, which sums the counts
        // of rows whose initial dates match and otherwise interleaves rows by date.
        if (state.getData() == null) {
            state.setData(new RetentionLostQuotaArrayData(result,
                    tableRowCnt,
                    quotaCodeArray,
                    daysArray));
        } else {
            state.setData(RetentionLostQuotaArrayData.merge(state.getData(), new RetentionLostQuotaArrayData(result, tableRowCnt, quotaCodeArray, daysArray)));
        }
    }

    @CombineFunction
    public static void combine(@AggregationState RetentionLostQuotaArrayDataState state,
                               @AggregationState RetentionLostQuotaArrayDataState otherState)
    {
        // An empty left state takes the other state's data object itself. When both hold data,
        // merge may add the other side's counts into this side's row arrays in place.
        if (state.getData() == null) {
            state.setData(otherState.getData());
        }
        else if (otherState.getData() != null) {
            state.setData(RetentionLostQuotaArrayData.merge(state.getData(), otherState.getData()));
        }
    }

    @OutputFunction("map(timestamp(3),array(double))")
    public static void output(@AggregationState RetentionLostQuotaArrayDataState state, BlockBuilder out)
    {
        RetentionLostQuotaArrayData retentionLostQuotaArrayData = state.getData();
        // A group with no state or with zero rows returns SQL NULL instead of an empty map.
        if (retentionLostQuotaArrayData == null || retentionLostQuotaArrayData.getRowCount() == 0) {
            out.appendNull();
        }
        else {
            // The map iterates in row order, which is ascending by initial date. Each key is
            // written as a millisecond timestamp converted to microseconds, and each value as an
            // array of doubles with one entry per requested quota, in request order.
            Map<Long, double[]> data = retentionLostQuotaArrayData.toMap();
            BlockBuilder singleMapBlockBuilder = out.beginBlockEntry();
            for (Map.Entry<Long, double[]> entry : data.entrySet()) {
                TimestampType.TIMESTAMP_MILLIS.writeLong(singleMapBlockBuilder, DateTimes.millisToMicros(entry.getKey()));
                double[] array = entry.getValue();
                LongArrayBlockBuilder blockBuilder = new LongArrayBlockBuilder(null, array.length);
                for (double value : array) {
                    DoubleType.DOUBLE.writeDouble(blockBuilder, value);
                }
                ArrayType arrayType = new ArrayType(DoubleType.DOUBLE);
                arrayType.writeObject(singleMapBlockBuilder, blockBuilder.build());
            }
            out.closeEntry();
        }
    }
}
