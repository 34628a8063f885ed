/*
 * Builds user sessions for each group from timestamped events. Each input row appends its time and
 * the hash of its event name to a byte slice. The slice's 24-byte header holds the initial-event
 * hash, the per-session item cap and the session gap, all taken from the first row. Combining
 * appends another state's items behind this state's header, so the first header kept wins. At
 * output the items are sorted by time and scanned: a session opens at an event whose hash matches
 * the initial name, keeps up to the cap of items, and closes when consecutive events are further
 * apart than the gap. The result is an array of sessions, each an array of small bigint arrays
 * holding hashes.
 */
package cn.thinkingdata.presto.udf.aggregation.behavior;

import cn.thinkingdata.presto.udf.aggregation.state.SliceState;
import cn.thinkingdata.presto.udf.util.DateTimes;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.AggregationState;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.ArrayType;
import io.trino.spi.type.StandardTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static io.trino.spi.type.BigintType.BIGINT;

@AggregationFunction(value = "build_user_event_session_agg")
public class BehaviorAggFunction {

    /**
     * Three longs: the initial-name hash at offset 0, the session item cap at 8 and the gap in
     * milliseconds at 16.
     */
    public static final int HEADER_LEN = 24;
    /**
     * Two longs per item as written by input: the time in milliseconds, then the event-name hash.
     */
    public static final int EVENT_ITEM_LEN = 16;

    private BehaviorAggFunction() {}

    @InputFunction
    public static void input(@AggregationState SliceState state, @SqlType(StandardTypes.VARCHAR) Slice eventSlice,
                             @SqlType("timestamp(3)") long eventTime, @SqlType(StandardTypes.VARCHAR) Slice initEventNameSlice,
                             @SqlType(StandardTypes.BIGINT) long sessionMaxNum, @SqlType(StandardTypes.BIGINT) long sessionGapMs) {
        // Trino passes timestamp(3) as epoch microseconds, and the helper's result is the time
        // later compared against sessionGapMs. Only the int hash of the event name is kept, so
        // names with equal hashes count as the same event.
        appendEvent(state, initEventNameSlice, sessionMaxNum, sessionGapMs, DateTimes.microsToMillis(eventTime), eventSlice.hashCode());
    }

    /**
     * Appends one event item, its time in millis followed by its hashes, to the state, writing
     * the header first when the state is empty.
     */
    static void appendEvent(SliceState state, Slice initEventNameSlice, long sessionMaxNum, long sessionGapMs, long... eventItem) {
        Slice slice = state.getSlice();
        if (null == slice) {
            // Only the first row of a state writes the header; the initial name, cap and gap of
            // later rows are ignored.
            slice = Slices.allocate(HEADER_LEN);
            slice.setLong(0, initEventNameSlice.hashCode());
            slice.setLong(8, sessionMaxNum);
            slice.setLong(16, sessionGapMs);
        }

        // Grows by exactly the item's size: with a 24-byte header and one 16-byte item present,
        // adding a two-long item allocates 56 bytes and copies the old 40 in first.
        Slice newSlice = Slices.allocate(slice.length() + eventItem.length * Long.BYTES);
        newSlice.setBytes(0, slice);
        for (int i = 0; i < eventItem.length; i++) {
            newSlice.setLong(slice.length() + i * Long.BYTES, eventItem[i]);
        }
        state.setSlice(newSlice);
    }

    @CombineFunction
    public static void combine(@AggregationState SliceState state, @AggregationState SliceState otherState) {
        Slice slice = state.getSlice();
        Slice otherSlice = otherState.getSlice();
        if (null == slice) {
            // Takes the other slice as is when this state is still empty; a null other leaves this
            // state unchanged.
            state.setSlice(otherSlice);
        } else if (null != otherSlice) {
            // The other header is dropped, so 24+32 and 24+16 bytes merge to 24+48 and keep this
            // state's initial name, cap and gap.
            Slice newSlice = Slices.allocate(slice.length() + otherSlice.length() - HEADER_LEN);
            newSlice.setBytes(0, slice);
            newSlice.setBytes(slice.length(), otherSlice, HEADER_LEN, otherSlice.length() - HEADER_LEN);
            state.setSlice(newSlice);
        }
    }

    @OutputFunction("array(array(array(bigint)))")
    public static void output(@AggregationState SliceState state, BlockBuilder out) {
        outputSessions(state, out, EVENT_ITEM_LEN);
    }

    /**
     * Reads back the event items of eventItemLen bytes each, sorts them by time and writes the
     * sessions built from them.
     */
    static void outputSessions(SliceState state, BlockBuilder out, int eventItemLen) {
        Slice slice = state.getSlice();
        if (null == slice) {
            // A group with no rows outputs NULL, not an empty array.
            out.appendNull();
            return;
        }
        // The hash was stored as a long widened from an int; it is read back as an int and widened
        // again for the comparison in findInit.
        int initEventName = slice.getInt(0);
        long sessionMaxNum = slice.getLong(8);
        long sessionGapMs = slice.getLong(16);

        // One row per item, each holding eventItemLen / 8 longs; a 56-byte slice with 16-byte
        // items gives 2 rows of 2 longs.
        long[][] events = new long[(slice.length() - HEADER_LEN) / eventItemLen][eventItemLen / Long.BYTES];
        int i = 0;
        for (int index = HEADER_LEN; index < slice.length(); i++) {
            for (int j = 0; j < events[i].length; j++) {
                events[i][j] = slice.getLong(index + j * Long.BYTES);
            }
            index += eventItemLen;
        }
        // combine only concatenates, so items are not in time order until here; the object sort is
        // stable, so equal times keep their slice order.
        Arrays.sort(events, Comparator.comparingLong(o -> o[0]));
        buildUserEventSession(out, events, initEventName, sessionMaxNum, sessionGapMs);
    }

    /**
     * Walks the sorted items once. With gap 1000 and initial hash A, items
     * (1000,A),(1500,B),(3000,C),(3200,A),(3500,B) first build [[A],[B]]. C comes 1500 ms later,
     * which closes that session and starts none because C is not A. A at 3200 then opens a new
     * [[A],[B]], which is added after the loop.
     */
    private static void buildUserEventSession(BlockBuilder out,long[][] events, long initEventName, long sessionMaxNum, long sessionGapMs) {
        //statics event item size
        int eventSize = events.length;
        // Zero means the current session has no previous event, so the next event is accepted
        // without a gap check.
        long lastEventTime = 0;
        // Events before the first initial event, or after a session closed on a non-initial event,
        // are skipped until an initial event appears.
        boolean bFoundInit = false;

        List<Block> sessionList = new ArrayList<>();
        List<Block> sessionItemList = new ArrayList<>();
        ArrayType arrayType = new ArrayType(BIGINT);
        for (long[] event : events) {
            //1.check if has been found init event
            if (!bFoundInit) {
                bFoundInit = findInit(event, initEventName);
            }

            //1. find init eventname,check time,build session event.
            if (bFoundInit) {
                // A result of -1 means the gap was exceeded and the current event was not added.
                lastEventTime = buildSessionEvent(event, sessionItemList, lastEventTime, sessionMaxNum, sessionGapMs);
                //2.if event_t - prev_event_t > session_gap_time, then end current session,and begin new session if found init event
                if (lastEventTime < 0) {
                    //a. build and add session to session list
                    if (sessionItemList.size() > 0) {
                        sessionList.add(buildSession(arrayType, sessionItemList));
                    }
                    //b. clean stat
                    sessionItemList.clear();
                    //c. if current event is init event,then init it,else continue
                    if (bFoundInit = findInit(event, initEventName)) {
                        // Passing 0 skips the gap check, so this initial event always opens the
                        // new session.
                        lastEventTime = buildSessionEvent(event, sessionItemList, 0, sessionMaxNum, sessionGapMs);
                    }else {
                        // With bFoundInit now false, later events are skipped until the next
                        // initial event.
                        lastEventTime = 0;
                    }
                }
            }
        }
        //4. add the remaining session if it has event items
        if (sessionItemList.size() > 0) {
            sessionList.add(buildSession(arrayType, sessionItemList));
        }
        //build final sessionList result
        buildSessionList(out, sessionList);
    }

    private static boolean findInit(long[] event, long initEvent) {
        // Both sides are int hashes widened to long, so equal hashes compare equal.
        return event[1] == initEvent;
    }

    /**
     * Returns the event's time when it stays in the session, or -1 when it is further than
     * sessionGapMs from the previous event.
     */
    private static long buildSessionEvent(long[] event, List<Block> sessionItemList, long lastEventTime, long sessionMaxNum, long sessionGapMs) {
        long eventTime = event[0];
        if (lastEventTime != 0 && Math.abs(eventTime - lastEventTime) > sessionGapMs) {
            return -1;
        } else {
            // Items beyond sessionMaxNum are dropped but still return their time, so they keep the
            // session open without appearing in it.
            if (sessionItemList.size() < sessionMaxNum) {
                // A third long, present when items are wider than 16 bytes, becomes the second
                // element of the item array.
                Long attrName = event.length > 2 ? event[2] : null;
                sessionItemList.add(buildEventItemArray(event[1], attrName));
            }
        }
        return eventTime;
    }

    private static Block buildEventItemArray(long eventName, Long attrName) {
        BlockBuilder builder = BIGINT.createBlockBuilder(null, 2);
        BIGINT.writeLong(builder, eventName);
        if (attrName != null) {
            BIGINT.writeLong(builder, attrName);
        }
        return builder.build();
    }

    private static Block buildSession(ArrayType arrayType, List<Block> eventItems) {
        // Writes each item array as one element of a single session array.
        BlockBuilder builder = arrayType.createBlockBuilder(null, 10);
        for (Block eventItem : eventItems) {
            arrayType.writeObject(builder, eventItem);
        }
        return builder.build();
    }

    private static void buildSessionList(BlockBuilder out, List<Block> sessionBlocks) {
        // All sessions go into one entry of the output; with no sessions this still writes an
        // empty array, not NULL.
        BlockBuilder blockBuilder = out.beginBlockEntry();
        ArrayType arrayType = new ArrayType(new ArrayType(BIGINT));
        for (Block sessionBlock : sessionBlocks) {
            arrayType.writeObject(blockBuilder, sessionBlock);
        }
        out.closeEntry();
    }

}
