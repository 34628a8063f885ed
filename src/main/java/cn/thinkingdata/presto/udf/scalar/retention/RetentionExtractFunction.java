/*
 * Trino scalar function ta_retention_extract. It parses a retention JSON object with groups keyed
 * 0, 1 and 2, and each group maps a date in millis to a list of numbers. The quota type picks the
 * group, and each date then yields either the raw number for the requested day or that number
 * divided by the list's first entry. The per-date values are written into a single map block of
 * timestamp(3) to double.
 */
package cn.thinkingdata.presto.udf.scalar.retention;

import cn.thinkingdata.presto.udf.aggregation.retentionquota.RetentionQuotaType;
import cn.thinkingdata.presto.udf.util.ChronologyUtil;
import cn.thinkingdata.presto.udf.util.DateTimes;

import com.alibaba.fastjson.JSON;

import io.airlift.slice.Slice;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.Description;
import io.trino.spi.function.LiteralParameters;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.function.TypeParameter;
import io.trino.spi.type.DoubleType;
import io.trino.spi.type.MapType;
import io.trino.spi.type.TimestampType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RetentionExtractFunction {

    private RetentionExtractFunction() {
    }

    @Description("extract data from retention JSONObject")
    @ScalarFunction("ta_retention_extract")
    @LiteralParameters({"x", "y"})
    @SqlType("map(timestamp(3), double)")
    public static Block extractRetention(@TypeParameter("map(timestamp(3), double)") MapType toMapType, @SqlType("varchar(x)") Slice retentionData, @SqlType("varchar(y)") Slice quotaTypeSlice, @SqlType("integer") long retenDay) {
        String retentionJson = retentionData.toStringUtf8();

        // Upper-casing with a fixed locale makes the lookup in RetentionQuotaType independent of
        // the JVM's default locale.
        String quotaType = quotaTypeSlice.toStringUtf8().toUpperCase(Locale.ENGLISH);
        RetentionQuotaType retentionQuotaType = RetentionQuotaType.from(quotaType);
        Map<Integer, Map<Long, List<Number>>> retentionLostData = (Map<Integer, Map<Long, List<Number>>>) JSON.parse(retentionJson);
        // 0: retention data, 1: lost data, 2: other stats
        Map<?, List<Number>> processRetentionMap = null;
        // Retention types read group 0 and lost types read group 1. Every other type, such as
        // SIM_STAT, reads group 2.
        if (retentionQuotaType.equals(RetentionQuotaType.RETENTION_NUM) || retentionQuotaType.equals(RetentionQuotaType.RETENTION_RATE)) {
            processRetentionMap = retentionLostData.get(0);
        } else if (retentionQuotaType.equals(RetentionQuotaType.LOST_NUM) || retentionQuotaType.equals(RetentionQuotaType.LOST_RATE)) {
            processRetentionMap = retentionLostData.get(1);
        } else {
            processRetentionMap = retentionLostData.get(2);
        }
        Map<Long, Double> result = new LinkedHashMap<>();
        // A missing or empty group yields an empty map rather than an error.
        if (processRetentionMap != null && processRetentionMap.size() > 0) {
            processRetentionMap.forEach((date1, nums) -> {
                // Entry 0 of each list is the base count, so day d sits at index d + 1. A retenDay
                // beyond the list length throws.
                int index = (int) retenDay + 1;
                Long initNum = nums.get(0).longValue();
                Number retenDayNum = nums.get(index);
                Double quotaValue = 0d;
                switch (retentionQuotaType) {
                    case SIM_STAT:
                    case RETENTION_NUM:
                    case LOST_NUM:
                        quotaValue = retenDayNum.doubleValue();
                        break;
                    case RETENTION_RATE:
                    case LOST_RATE:
                        // Worked example: retenDay 2 with nums [100, 80, 50, 40] reads index 3 and
                        // gives 40 / 100 = 0.4. A base count of 0 gives 0 instead of dividing by
                        // zero.
                        quotaValue = initNum == 0 ? 0 : (retenDayNum.doubleValue() / initNum.intValue());
                        break;
                    default:
                        break;
                }
                // JSON.parse gives the date keys back as strings.
                result.put(Long.valueOf(date1.toString()), quotaValue);
            });
        }
        // Builds one map entry in a fresh builder and returns its last position, which is that
        // single map.
        BlockBuilder mapBlockBuilder = toMapType.createBlockBuilder(null, 1);
        BlockBuilder blockBuilder = mapBlockBuilder.beginBlockEntry();
        for (Map.Entry<Long, Double> entry : result.entrySet()) {
            // The UTC millis key is shifted into local time in the default zone, because
            // timestamp(3) carries no zone of its own.
            Long date = ChronologyUtil.DEFAULT_ZONE.convertUTCToLocal(entry.getKey());
            // Short Trino timestamps are stored as epoch microseconds even at millisecond
            // precision, so the millis value is scaled before it is written.
            TimestampType.TIMESTAMP_MILLIS.writeLong(blockBuilder, DateTimes.millisToMicros(date));
            DoubleType.DOUBLE.writeDouble(blockBuilder, entry.getValue());
        }
        mapBlockBuilder.closeEntry();
        return toMapType.getObject(mapBlockBuilder, mapBlockBuilder.getPositionCount() - 1);
    }

}
