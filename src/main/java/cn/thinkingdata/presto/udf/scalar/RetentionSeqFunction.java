package cn.thinkingdata.presto.udf.scalar;

import cn.thinkingdata.presto.udf.util.ChronologyUtil;
import cn.thinkingdata.presto.udf.util.DateTimes;

import io.airlift.slice.Slice;
import io.trino.spi.block.Block;
import io.trino.spi.function.Description;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.TimestampType;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTimeField;
import org.joda.time.chrono.ISOChronology;

public class RetentionSeqFunction
{
    private RetentionSeqFunction()
    {
    }

    /**
     * True when each of the n unit periods (UTC) following the period of initTime holds an active
     * time; e.g. with unit day, n 2 and initTime on the 1st, the user needs activity on the 2nd
     * and on the 3rd.
     */
    @Description("returns whether the user is active in each of the n periods after the initial one")
    @ScalarFunction("is_retention_sequence_user")
    @SqlType("boolean")
    public static boolean isRetentionSequenceUser(
            @SqlType("array(timestamp(3))") Block activeTimes,
            @SqlType("timestamp(3)") long initTime,
            @SqlType("integer") long n,
            @SqlType("varchar") Slice unit)
    {
        DateTimeField field = ChronologyUtil.getRetentionTimestampField(ISOChronology.getInstanceUTC(), unit);
        Set<Long> activePeriods = new HashSet<>();
        for (int i = 0; i < activeTimes.getPositionCount(); i++) {
            if (!activeTimes.isNull(i)) {
                activePeriods.add(field.roundFloor(DateTimes.microsToMillis(TimestampType.TIMESTAMP_MILLIS.getLong(activeTimes, i))));
            }
        }
        long initPeriod = field.roundFloor(DateTimes.microsToMillis(initTime));
        for (int i = 1; i <= n; i++) {
            if (!activePeriods.contains(field.add(initPeriod, i))) {
                return false;
            }
        }
        return true;
    }
}
