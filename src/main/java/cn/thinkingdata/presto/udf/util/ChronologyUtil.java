package cn.thinkingdata.presto.udf.util;

import io.airlift.slice.Slice;
import io.trino.spi.TrinoException;

import org.joda.time.DateTimeField;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.ISOChronology;

import java.util.Locale;

import static io.trino.spi.StandardErrorCode.INVALID_FUNCTION_ARGUMENT;

/**
 * Maps the unit names that SQL callers pass to the Joda fields that truncate a timestamp to them.
 */
public final class ChronologyUtil {
    /**
     * The zone that {@code JodaDateUtil} parses local date texts in.
     */
    public static final DateTimeZone DEFAULT_ZONE = DateTimeZone.getDefault();

    private ChronologyUtil() {}

    public static DateTimeField getTimestampField(ISOChronology chronology, String unit) {
        switch (unit) {
            case "second":
                return chronology.secondOfMinute();
            case "minute":
                return chronology.minuteOfHour();
            case "five_minutes":
                return FiveMinutesDateTimeField.FIVE_MINUTES.getField(chronology);
            case "ten_minutes":
                return TenMinutesDateTimeField.TEN_MINUTES.getField(chronology);
            case "hour":
                return chronology.hourOfDay();
            case "day":
                return chronology.dayOfMonth();
            case "week":
                return chronology.weekOfWeekyear();
            case "month":
                return chronology.monthOfYear();
            case "year":
                return chronology.year();
            default:
                throw new TrinoException(INVALID_FUNCTION_ARGUMENT, "'" + unit + "' is not a valid Timestamp field");
        }
    }

    public static DateTimeField getRetentionTimestampField(ISOChronology chronology, Slice unit) {
        return getTimestampField(chronology, unit.toStringUtf8().toLowerCase(Locale.ENGLISH));
    }
}
