/*
 * ta_expands one event timestamp into the UTC calendar days that it counts toward under a range
 * rule: a window of day offsets, the week containing the event, or its month. The public overloads
 * parse the rule name and its parameter, and getBelongRange turns them into a closed date range.
 * The boundary overloads clip that range to the days between a start and an end timestamp and may
 * add extra timestamps that fall outside that window. dateRangeToBlock writes the result as a
 * timestamp(3) array of epoch microseconds, using ISO calendar arithmetic in UTC.
 */
package cn.thinkingdata.presto.udf.scalar;

import cn.thinkingdata.presto.udf.util.DateTimes;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import io.airlift.slice.Slice;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.Description;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.TimestampType;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.chrono.ISOChronology;

public class ExtendDateFunctions
{
    private ExtendDateFunctions()
    {
    }

    @Description("returns the event_time extended array")
    @ScalarFunction("ta_extend_date")
    @SqlType("array(timestamp(3))")
    public static Block extendDate(@SqlType("timestamp(3)") long timestamp, @SqlType("varchar") Slice rangeType, @SqlType("varchar") Slice rangeParam)
    {
        ISOChronology chronology = ISOChronology.getInstanceUTC();
        // Upper-casing makes the rule name match the enum constants regardless of case;
        // RangeType.valueOf throws IllegalArgumentException for an unknown name, which fails the
        // call.
        String type = rangeType.toStringUtf8().toUpperCase(Locale.ENGLISH);
        String param = rangeParam.toStringUtf8();
        RangeType rangeTypeEnum = RangeType.valueOf(type);
        Range<LocalDate> belongRange = getBelongRange(chronology, timestamp, rangeTypeEnum, param);
        // A rule that the switch does not handle gives a null range, which dateRangeToBlock turns
        // into an empty array.
        return dateRangeToBlock(belongRange, null);
    }

    @Description("returns the event_time extended array with boundary")
    @ScalarFunction("ta_extend_date")
    @SqlType("array(timestamp(3))")
    public static Block extendDateBoundary(@SqlType("timestamp(3)") long timestamp, @SqlType("varchar") Slice rangeType, @SqlType("varchar") Slice rangeParam,
            @SqlType("timestamp(3)") long startTimestamp, @SqlType("timestamp(3)") long endTimestamp)
    {
        return extendDateBoundary(timestamp, rangeType, rangeParam, startTimestamp, endTimestamp, null);
    }

    @Description("returns the event_time extended array with boundary")
    @ScalarFunction("ta_extend_date")
    @SqlType("array(timestamp(3))")
    public static Block extendDateBoundary(@SqlType("timestamp(3)") long timestamp, @SqlType("varchar") Slice rangeType, @SqlType("varchar") Slice rangeParam,
            @SqlType("timestamp(3)") long startTimestamp, @SqlType("timestamp(3)") long endTimestamp, @SqlType("array(timestamp(3))") Block extraBlock)
    {
        String type = rangeType.toStringUtf8().toUpperCase(Locale.ENGLISH);
        ISOChronology chronology = ISOChronology.getInstanceUTC();
        String param = rangeParam.toStringUtf8();
        RangeType rangeTypeEnum = RangeType.valueOf(type);
        Range<LocalDate> belongRange = getBelongRange(chronology, timestamp, rangeTypeEnum, param);
        // Only the calendar days of the boundaries are used for clipping, so a start at any time
        // of day still includes that whole day.
        LocalDate startDate = new LocalDate(DateTimes.microsToMillis(startTimestamp), chronology);
        LocalDate endDate = new LocalDate(DateTimes.microsToMillis(endTimestamp), chronology);
        Range<LocalDate> rangeIntersection = getRangeIntersection(belongRange, startDate, endDate);
        if (extraBlock != null) {
            Set<Long> extraTimestamps = getExtraTimestamps(chronology, extraBlock, belongRange, startTimestamp, endTimestamp);
            return dateRangeToBlock(rangeIntersection, extraTimestamps);
        }
        return dateRangeToBlock(rangeIntersection, null);
    }

    private static Range<LocalDate> getRangeIntersection(Range<LocalDate> belongRange, LocalDate startDate, LocalDate endDate)
    {
        // Both ranges are closed, so ranges that only touch at an endpoint still overlap; only a
        // fully disjoint pair returns null, which yields no days.
        if (startDate.isAfter(belongRange.upperEndpoint()) || belongRange.lowerEndpoint().isAfter(endDate)) {
            return null;
        }
        // Taking the later lower end and the earlier upper end gives the overlap: a window from
        // seven days before the event to one day before, clipped by a start three days before and
        // an end five days after, becomes three days before to one day before.
        LocalDate lower = startDate.isAfter(belongRange.lowerEndpoint()) ? startDate : belongRange.lowerEndpoint();
        LocalDate upper = endDate.isBefore(belongRange.upperEndpoint()) ? endDate : belongRange.upperEndpoint();
        return Range.closed(lower, upper);
    }

    private static Range<LocalDate> getBelongRange(ISOChronology chronology, long timestamp, RangeType rangeType, String rangeParams)
    {
        Range<LocalDate> range = null;
        LocalDate eventDate = new LocalDate(DateTimes.microsToMillis(timestamp), chronology);
        switch (rangeType) {
            case RECENT_DAYS:
            case TIME_RANGE:
            case LAST_DAYS:
                // The parameter is two integers joined by a tilde, counted as days back from the
                // event; a missing part or a value that is not an integer throws.
                List<String> params = Splitter.on("~").splitToList(rangeParams);
                int rangeLower = Integer.valueOf(params.get(0));
                int rangeUpper = Integer.valueOf(params.get(1));
                Preconditions.checkArgument(rangeLower <= rangeUpper, "The rangeLower must be less than or equal to the rangeUpper");
                // The larger offset gives the earlier date, so 1~7 covers seven days before the
                // event through the day before, and 0~0 covers only the event day.
                LocalDate startDate = eventDate.plusDays(-rangeUpper);
                LocalDate endDate = eventDate.plusDays(-rangeLower);
                range = Range.closed(startDate, endDate);
                break;
            case THIS_WEEK:
                Integer firstDayOfWeek = Integer.valueOf(rangeParams);
                Preconditions.checkArgument(firstDayOfWeek >= 1 && firstDayOfWeek <= 7, "firstDayOfWeek should be in [1, 7]");
                // ISO day of week runs from Monday as 1 to Sunday as 7, so the minimum value is
                // that week's Monday.
                LocalDate.Property dayOfWeek = eventDate.dayOfWeek();
                LocalDate weekStartDate = dayOfWeek.withMinimumValue();
                if (firstDayOfWeek == 1) {
                    range = Range.closed(weekStartDate, weekStartDate.plusDays(6));
                    break;
                }
                // Shift to the requested first weekday, and step back seven days if that lands
                // after the event. With 7 and a Wednesday event, the following Sunday moves to the
                // previous Sunday, giving Sunday through Saturday around the event.
                LocalDate fixWeekStartDate = weekStartDate.plusDays(firstDayOfWeek - 1);
                if (fixWeekStartDate.isAfter(eventDate)) {
                    fixWeekStartDate = fixWeekStartDate.minusDays(7);
                }
                range = Range.closed(fixWeekStartDate, fixWeekStartDate.plusDays(6));
                break;
            case THIS_MONTH:
                LocalDate.Property eventDayOfMonth = eventDate.dayOfMonth();
                // The minimum and maximum day-of-month values give the first and last day of the
                // event's month, so month length and leap years follow the calendar.
                range = Range.closed(eventDayOfMonth.withMinimumValue(), eventDayOfMonth.withMaximumValue());
                break;
            default:
                break;
        }
        return range;
    }

    private static Block dateRangeToBlock(Range<LocalDate> dateRange, Set<Long> extraTimestamps)
    {
        // This is only a capacity hint: daysBetween is one less than the inclusive day count, and
        // the starting 1 covers the difference.
        int expectedEntries = 1;
        if (extraTimestamps != null) {
            expectedEntries += extraTimestamps.size();
        }
        if (null != dateRange) {
            expectedEntries += Days.daysBetween(dateRange.lowerEndpoint(), dateRange.upperEndpoint()).getDays();
        }
        BlockBuilder arrayBlockBuilder = TimestampType.TIMESTAMP_MILLIS.createBlockBuilder(null, expectedEntries, 8);
        if (extraTimestamps != null && extraTimestamps.size() > 0) {
            // Extra timestamps are written first, in the set's order, as raw timestamps rather
            // than day starts, so the array as a whole is not sorted.
            extraTimestamps.forEach(timestamp -> TimestampType.TIMESTAMP_MILLIS.writeLong(arrayBlockBuilder, timestamp));
        }
        if (dateRange != null) {
            LocalDate lower = dateRange.lowerEndpoint();
            LocalDate upper = dateRange.upperEndpoint();
            for (LocalDate curDate = lower; !curDate.isAfter(upper); curDate = curDate.plusDays(1)) {
                // Each day is written as its UTC midnight, converted from milliseconds to the
                // microseconds that timestamp(3) stores.
                TimestampType.TIMESTAMP_MILLIS.writeLong(arrayBlockBuilder, DateTimes.millisToMicros(curDate.toInterval(DateTimeZone.UTC).getStartMillis()));
            }
        }
        return arrayBlockBuilder.build();
    }

    // keeps the extra timestamps that lie outside [startTimestamp, endTimestamp] but on a day within belongRange
    private static Set<Long> getExtraTimestamps(ISOChronology chronology, Block extraBlock, Range<LocalDate> belongRange, long startTimestamp, long endTimestamp)
    {
        if (extraBlock == null || extraBlock.getPositionCount() == 0) {
            return null;
        }
        int size = extraBlock.getPositionCount();
        // ImmutableSet drops duplicate timestamps and keeps their first-seen order, which becomes
        // their order in the output.
        ImmutableSet.Builder<Long> builder = ImmutableSet.builder();
        for (int index = 0; index < size; index++) {
            long timestamp = TimestampType.TIMESTAMP_MILLIS.getLong(extraBlock, index);
            // The window test compares raw microsecond values, but the range test uses the UTC
            // day, so a timestamp just before startTimestamp on the start day is still kept if
            // that day is in belongRange.
            if (timestamp < startTimestamp || timestamp > endTimestamp) {
                if (null == belongRange) {
                    continue;
                }
                LocalDate localDate = new LocalDate(DateTimes.microsToMillis(timestamp), chronology);
                if (belongRange.contains(localDate)) {
                    builder.add(timestamp);
                }
            }
        }
        return builder.build();
    }
}
