package cn.thinkingdata.presto.udf.util;

import org.joda.time.DateTimeField;

/**
 * Conversions between Trino's {@code timestamp(3)} values, which are epoch microseconds, and the
 * epoch milliseconds that Joda works in.
 */
public final class DateTimes {
    private static final long MICROS_PER_MILLI = 1000;

    private DateTimes() {}

    public static long microsToMillis(long micros) {
        return Math.floorDiv(micros, MICROS_PER_MILLI);
    }

    public static long millisToMicros(long millis) {
        return millis * MICROS_PER_MILLI;
    }

    /**
     * Floors a timestamp in microseconds to the given field, for example to the start of its day.
     */
    public static long roundFloorMicros(DateTimeField field, long micros) {
        return millisToMicros(field.roundFloor(microsToMillis(micros)));
    }
}
