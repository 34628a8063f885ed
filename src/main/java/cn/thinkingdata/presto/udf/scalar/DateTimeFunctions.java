package cn.thinkingdata.presto.udf.scalar;

import cn.thinkingdata.presto.udf.util.ChronologyUtil;
import cn.thinkingdata.presto.udf.util.DateTimes;

import io.airlift.slice.Slice;
import io.trino.spi.function.Description;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlType;

import java.util.Locale;

import org.joda.time.chrono.ISOChronology;

public class DateTimeFunctions
{
    private DateTimeFunctions()
    {
    }

    /**
     * Floors the timestamp to the unit in UTC; besides Trino's units it knows five_minutes and
     * ten_minutes, e.g. 10:07:30 to five_minutes gives 10:05:00.
     */
    @Description("truncate to the specified time unit")
    @ScalarFunction("ta_date_trunc")
    @SqlType("timestamp(3)")
    public static long truncateTimestamp(@SqlType("varchar") Slice unit, @SqlType("timestamp(3)") long timestamp)
    {
        String unitString = unit.toStringUtf8().toLowerCase(Locale.ENGLISH);
        return DateTimes.roundFloorMicros(ChronologyUtil.getTimestampField(ISOChronology.getInstanceUTC(), unitString), timestamp);
    }
}
