package cn.thinkingdata.presto.udf.aggregation.interval;

import cn.thinkingdata.presto.udf.util.DateTimes;

import io.airlift.slice.BasicSliceInput;
import io.airlift.slice.DynamicSliceOutput;
import io.airlift.slice.Slice;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.type.ArrayType;
import io.trino.spi.type.VarcharType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ObjLongConsumer;

import static io.trino.spi.type.BigintType.BIGINT;

/**
 * The pairing rule shared by interval_agg, interval_agg_grouped and interval_grouped: events are
 * sorted by time, each initial event is paired with the first target event strictly after it, and
 * the interval is their difference in milliseconds. An initial event with no later target gives
 * nothing; an event may be both initial and target.
 * <p>
 * In the aggregation buffer each event is a long time in microseconds and a flag byte, followed in
 * the grouped form by an int length and the group bytes.
 */
public final class IntervalUtils {
    private static final int INITIAL = 1;
    private static final int TARGET = 2;

    private IntervalUtils() {}

    public static class Event {
        final long eventTimeMillis;
        final boolean initial;
        final boolean target;
        final Slice group;

        public Event(long eventTimeMicros, boolean initial, boolean target, Slice group) {
            this.eventTimeMillis = DateTimes.microsToMillis(eventTimeMicros);
            this.initial = initial;
            this.target = target;
            this.group = group;
        }
    }

    /**
     * Appends one event to the state's buffer, creating it on the first row; group is null in the
     * ungrouped form.
     */
    public static void input(IntervalState state, long eventTime, boolean initial, boolean target, Slice group) {
        DynamicSliceOutput sliceOutput = state.getData();
        if (sliceOutput == null) {
            sliceOutput = new DynamicSliceOutput(64);
            state.setData(sliceOutput);
        }
        sliceOutput.appendLong(eventTime);
        sliceOutput.appendByte((initial ? INITIAL : 0) | (target ? TARGET : 0));
        if (group != null) {
            sliceOutput.appendInt(group.length());
            sliceOutput.appendBytes(group);
        }
    }

    public static void combine(IntervalState state, IntervalState otherState) {
        DynamicSliceOutput sliceOutput = state.getData();
        DynamicSliceOutput otherSliceOutput = otherState.getData();
        if (sliceOutput == null) {
            state.setData(otherSliceOutput);
        } else if (otherSliceOutput != null) {
            sliceOutput.writeBytes(otherSliceOutput.slice());
        }
    }

    public static List<Event> readEvents(Slice slice, boolean grouped) {
        List<Event> events = new ArrayList<>();
        BasicSliceInput sliceInput = new BasicSliceInput(slice);
        while (sliceInput.isReadable()) {
            long eventTime = sliceInput.readLong();
            int flags = sliceInput.readByte();
            Slice group = grouped ? sliceInput.readSlice(sliceInput.readInt()) : null;
            events.add(new Event(eventTime, (flags & INITIAL) != 0, (flags & TARGET) != 0, group));
        }
        return events;
    }

    /**
     * Sorts the events by time and gives each paired initial event with its interval, in
     * initial-event order.
     */
    public static void pairIntervals(List<Event> events, ObjLongConsumer<Event> consumer) {
        events.sort(Comparator.comparingLong(event -> event.eventTimeMillis));
        // Initial events waiting for a target, in time order; those at the current time stay
        // queued, since the target must be strictly later.
        ArrayDeque<Event> pending = new ArrayDeque<>();
        for (Event event : events) {
            if (event.target) {
                while (!pending.isEmpty() && pending.peekFirst().eventTimeMillis < event.eventTimeMillis) {
                    Event initial = pending.pollFirst();
                    consumer.accept(initial, event.eventTimeMillis - initial.eventTimeMillis);
                }
            }
            if (event.initial) {
                pending.addLast(event);
            }
        }
    }

    /**
     * Writes the intervals of each initial event's group into one map entry, as
     * {@code map(varchar, array(bigint))}.
     */
    public static void writeGroupedIntervals(List<Event> events, BlockBuilder singleMapBuilder) {
        Map<Slice, BlockBuilder> groups = new LinkedHashMap<>();
        pairIntervals(events, (initial, interval) -> BIGINT.writeLong(
                groups.computeIfAbsent(initial.group, group -> BIGINT.createBlockBuilder(null, 4)), interval));
        ArrayType arrayType = new ArrayType(BIGINT);
        for (Map.Entry<Slice, BlockBuilder> entry : groups.entrySet()) {
            VarcharType.VARCHAR.writeSlice(singleMapBuilder, entry.getKey());
            arrayType.writeObject(singleMapBuilder, entry.getValue().build());
        }
    }
}
