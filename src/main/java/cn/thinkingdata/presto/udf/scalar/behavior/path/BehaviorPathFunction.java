/*
 * Splits an array of event entries into sessions, then either returns them as joined strings or
 * tests whether any session fits a step pattern. Both SQL functions walk the array the same way.
 * They skip entries until one passes isInitEvent, then append event names while the absolute time
 * difference between consecutive entries stays within sessionGapMs, and close the session when it
 * is exceeded. get_user_event_sessions writes each closed session as one varchar.
 * is_match_event_session_pattern instead passes each closed session to isSessionPatternMatch and
 * stops at the first match.
 */
package cn.thinkingdata.presto.udf.scalar.behavior.path;

import cn.thinkingdata.presto.udf.util.DateTimes;

import io.airlift.slice.Slice;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.Description;
import io.trino.spi.function.LiteralParameters;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlNullable;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.TimestampType;
import io.trino.spi.type.VarcharType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BehaviorPathFunction {
    /**
     * Private constructor: every function here is static and registered through annotations, so no
     * instance is needed.
     */
    private BehaviorPathFunction(){

    }


    @Description("returns event sessions")
    @ScalarFunction("get_user_event_sessions")
    @LiteralParameters({"x","y"})
    @SqlType("array(varchar)")
    public static Block getUserEventSession(
            @SqlType("array(map(varchar(x),timestamp(3)))") Block mapArrayBlock,
            @SqlType("varchar(y)") Slice initEventNameSlice,
            @SqlType(StandardTypes.BIGINT) long sessionMaxNum,
            @SqlType(StandardTypes.BIGINT) long sessionGapMs
    ) {
        // Initial capacity of one entry with about 20 bytes expected per entry; the builder grows
        // as sessions are written.
        BlockBuilder resultBlockBuilder = VarcharType.VARCHAR.createBlockBuilder(null,1,20);



        int eventSize = mapArrayBlock.getPositionCount();


        String initEventName = initEventNameSlice.toStringUtf8();
        boolean hasFoundInitEvent = false;
        // Zero marks "no event in the current session yet", so the gap test below is skipped for a
        // session's first event.
        long lastEventTime = 0;
        List<String> sessionList = new ArrayList<>();

        for (int i = 0; i < eventSize; i++) {
            // Each map's first key (position 0) is read as the event name and its first value
            // (position 1) as the event time.
            Block mapBlock = mapArrayBlock.getObject(i,Block.class);
            String eventName = VarcharType.VARCHAR.getSlice(mapBlock,0).toStringUtf8();

            if(!hasFoundInitEvent){
                if(!isInitEvent(eventName,initEventName)){
                    continue;
                }
                hasFoundInitEvent = true;
            }

            long eventTime = DateTimes.microsToMillis(TimestampType.TIMESTAMP_MILLIS.getLong(mapBlock, 1));

            // Example: with a gap of 1800000, a last time of 1000 and an event at 1801001, the
            // difference 1800001 exceeds the gap and closes the session; a difference of exactly
            // 1800000 keeps it open.
            if(lastEventTime != 0 && Math.abs(eventTime - lastEventTime) > sessionGapMs){
                VarcharType.VARCHAR.writeString(resultBlockBuilder,StringUtils.join(sessionList,"&_&"));
                sessionList.clear();
                // The event that broke the gap starts a new session only if it is itself an init
                // event; otherwise the loop goes back to searching for one.
                if(isInitEvent(eventName,initEventName)){
                    sessionList.add(eventName);
                    lastEventTime = eventTime;
                    hasFoundInitEvent = true;
                }else{
                    lastEventTime = 0;
                    hasFoundInitEvent = false;
                }
            }else{
                // With sessionMaxNum 3, a fourth event in the session is dropped, but
                // lastEventTime still advances, so the session keeps running and is not split.
                if(sessionList.size() < sessionMaxNum){
                    sessionList.add(eventName);
                }
                lastEventTime = eventTime;
            }
        }

        // Flushes the still-open session; if no init event was ever found the list is empty and
        // the result is an empty array.
        if(sessionList.size() > 0){
            VarcharType.VARCHAR.writeString(resultBlockBuilder,StringUtils.join(sessionList,"&_&"));
        }

        return resultBlockBuilder.build();

    }

    /**
     * True for an exact match, or for a name "prefix^_^init" that splits into exactly two tokens
     * whose second equals initEventName. For init "login", "a^_^login" matches, while "xlogin"
     * (one token) and "a^_^b^_^login" (three tokens) do not. The endsWith test rejects most names
     * before any split.
     */
    private static boolean isInitEvent(String eventName, String initEventName) {
        if(eventName.endsWith(initEventName)){
            if(eventName.length() == initEventName.length()){
                return true;
            }
            String[] splits = StringUtils.splitByWholeSeparatorPreserveAllTokens(eventName, "^_^");
            if(splits.length == 2 && splits[1].equals(initEventName)){
                return true;
            }
        }
        return false;
    }

    @Description("check if user has event sessions pattern")
    @ScalarFunction("is_match_event_session_pattern")
    @LiteralParameters({"x","y","z","n"})
    @SqlType("boolean")
    public static boolean isMatchEventSession(
            @SqlType("array(map(varchar(x),timestamp(3)))") Block mapArrayBlock,
            @SqlType("varchar(y)") Slice initEventNameSlice,
            @SqlType(StandardTypes.BIGINT) long sessionMaxNum,
            @SqlType(StandardTypes.BIGINT) long sessionGapMs,
            @SqlType(StandardTypes.BIGINT) long sessionLevel,
            @SqlType(StandardTypes.BOOLEAN) boolean sliceIsMore,
            @SqlType("varchar(z)") Slice sliceEventStrs,
            @SqlType(StandardTypes.BIGINT) long sliceType,
            @SqlType(StandardTypes.BOOLEAN) boolean nextSliceIsMore,
            @SqlNullable @SqlType("varchar(n)") Slice nextSliceEventStrs
    ) {

        Set<String> sliceEventSet = new HashSet<>();
        // "@_@" holds no regex metacharacters, so String.split treats it literally; trailing empty
        // tokens are dropped.
        String[] sliceEvents = sliceEventStrs.toStringUtf8().split("@_@");
        for (String sliceEvent : sliceEvents) {
            sliceEventSet.add(sliceEvent);
        }

        // Stays null when no next-step list is given; only sliceType 4 reads it, and then it
        // returns false.
        Set<String> nextSliceEventSet = null;

        if(nextSliceEventStrs != null){
            nextSliceEventSet = new HashSet<>();
            String[] nextSliceEvents = nextSliceEventStrs.toStringUtf8().split("@_@");
            for (String nextSliceEvent : nextSliceEvents) {
                nextSliceEventSet.add(nextSliceEvent);
            }
        }

        int eventSize = mapArrayBlock.getPositionCount();


        String initEventName = initEventNameSlice.toStringUtf8();
        boolean hasFoundInitEvent = false;
        long lastEventTime = 0;
        List<String> sessionList = new ArrayList<>();

        for (int i = 0; i < eventSize; i++) {
            Block mapBlock = mapArrayBlock.getObject(i,Block.class);
            String eventName = VarcharType.VARCHAR.getSlice(mapBlock,0).toStringUtf8();

            if(!hasFoundInitEvent){
                if(!isInitEvent(eventName,initEventName)){
                    continue;
                }
                hasFoundInitEvent = true;
            }

            long eventTime = DateTimes.microsToMillis(TimestampType.TIMESTAMP_MILLIS.getLong(mapBlock, 1));

            if(lastEventTime != 0 && Math.abs(eventTime - lastEventTime) > sessionGapMs){
                // The pattern is tested only when a session closes here or at the end of the
                // array, so a matching session returns before later events are read.
                boolean sessionPatternMatch = isSessionPatternMatch(sessionList, sessionLevel, sliceIsMore, sliceEventSet, sliceType, nextSliceIsMore, nextSliceEventSet);
                if(sessionPatternMatch){
                    return true;
                }
                sessionList.clear();
                if(isInitEvent(eventName,initEventName)){
                    sessionList.add(eventName);
                    lastEventTime = eventTime;
                    hasFoundInitEvent = true;
                }else{
                    lastEventTime = 0;
                    hasFoundInitEvent = false;
                }
            }else{
                if(sessionList.size() < sessionMaxNum){
                    sessionList.add(eventName);
                }
                lastEventTime = eventTime;
            }
        }

        if(sessionList.size() > 0){
            boolean sessionPatternMatch = isSessionPatternMatch(sessionList, sessionLevel, sliceIsMore, sliceEventSet, sliceType, nextSliceIsMore, nextSliceEventSet);
            if(sessionPatternMatch){
                return true;
            }
        }

        return false;

    }

    /**
     * sessionLevel is the zero-based position of the step being tested, so the session needs at
     * least sessionLevel + 1 names. sliceType picks the rule. Type 1 needs only the step to match.
     * Type 2 also needs a later step, type 3 needs the step to be last, and type 4 needs the
     * following step to match the next set. Any other type gives false.
     */
    public static boolean isSessionPatternMatch(List<String> sessionList, long sessionLevel, boolean sliceIsMore, Set<String> sliceEventSet, long sliceType, boolean nextSliceIsMore, Set<String> nextSliceEventSet){
        if(sessionList.size() < sessionLevel + 1){
            return false;
        }

        // Example: level 2 on [A, B, C$] reads "C$", and the trailing "$" is removed so "C" is
        // looked up.
        String currentEvent = sessionList.get((int) sessionLevel);
        if(currentEvent.endsWith("$")){
            currentEvent = currentEvent.substring(0, currentEvent.length() - 1);
        }


        // Because && binds tighter than ||, this passes when set membership differs from
        // sliceIsMore: a plain match when sliceIsMore is false, an exclusion when it is true.
        if(!sliceIsMore && sliceEventSet.contains(currentEvent) || sliceIsMore && !sliceEventSet.contains(currentEvent)){
            if(sliceType == 1){
                return true;
            }else if(sliceType == 2){
                if(sessionList.size() > sessionLevel + 1){
                    return true;
                }
                return false;
            }else if(sliceType == 3){
                if(sessionList.size() == sessionLevel + 1){
                    return true;
                }
                return false;
            }else if(sliceType == 4){
                if(sessionList.size() == sessionLevel + 1){
                    return false;
                }

                if(nextSliceEventSet == null){
                    return false;
                }

                // Safe to index because the equal-size case returned above, so at least
                // sessionLevel + 2 names exist here.
                String nextEvent = sessionList.get((int) (sessionLevel + 1));

                if(nextEvent.endsWith("$")){
                    nextEvent = nextEvent.substring(0, nextEvent.length() - 1);
                }


                // Same inversion as the current step, using nextSliceIsMore against the next-step
                // set.
                if(!nextSliceIsMore && nextSliceEventSet.contains(nextEvent)){
                    return true;
                }
                if(nextSliceIsMore && !nextSliceEventSet.contains(nextEvent)){
                    return true;
                }
                return false;

            }
        }

        return false;
    }

}
