/*
 * Builds, for each group, a list of target events, each tagged with the attribute of the latest
 * earlier attribute event. Input appends each row as a binary record to a growing buffer. The
 * buffer's header holds the event-id-to-name map text taken from the group's first row. Combine
 * appends another buffer's records after skipping that buffer's header. Output decodes the
 * records, sorts them by time and type, pairs targets with attributes, and writes an array of
 * (name, time, attribute) rows.
 */
package cn.thinkingdata.presto.udf.aggregation.eventmark;

import cn.thinkingdata.presto.udf.aggregation.DynamicSliceOutputState;

import io.airlift.log.Logger;
import io.airlift.slice.BasicSliceInput;
import io.airlift.slice.DynamicSliceOutput;
import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.operator.aggregation.NullablePosition;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.AggregationState;
import io.trino.spi.function.BlockIndex;
import io.trino.spi.function.BlockPosition;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.TimestampType;
import io.trino.spi.type.VarcharType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

@AggregationFunction("te_event_mark_attr")
public class EventMarkAttrFunction {
    private static final Logger logger = Logger.get(EventMarkAttrFunction.class);
    /**
     * Marker stored in place of a null attribute, since records have no null flag. Output turns it
     * back into null, so a real attribute equal to this text also comes out as null.
     */
    public static final String NULL_STR = "(null)";
    /**
     * Event type codes: only type 1 rows can appear in the result, and only type 2 rows carry an
     * attribute. Rows with other codes are stored but dropped at output.
     */
    public static final int TARGET_EVENT = 1;
    public static final int ATTR_EVENT = 2;

    private EventMarkAttrFunction() {
    }

    @InputFunction
    public static void input(@AggregationState DynamicSliceOutputState state,
                             @SqlType("bigint") long eventId,
                             @SqlType("bigint") long eventType,
                             @SqlType("timestamp(3)") long eventTime,
                             @NullablePosition @BlockPosition @SqlType("varchar") Block eventAttrBlock,
                             @SqlType("varchar") Slice eventIdMap,
                             @BlockIndex int position) {
        Slice eventAttr = eventAttrBlock.isNull(position) ? null : VarcharType.VARCHAR.getSlice(eventAttrBlock, position);
        DynamicSliceOutput sliceOutput = state.getData();
        if (null == sliceOutput) {
            int length = eventIdMap.length();
            // The header is a 4-byte map length followed by the map bytes. It is written once, so
            // the eventIdMap argument of later rows in the group is never read.
            sliceOutput = new DynamicSliceOutput(4 + length);
            sliceOutput.writeInt(length);
            sliceOutput.writeBytes(eventIdMap);
        }

        // Record layout: short id, short type, long time, and for attribute events an int length
        // plus the UTF-8 bytes. Only the low 16 bits of id and type are kept, and output
        // sign-extends them, so values must fit in a short to read back unchanged. An attribute
        // "abc" makes a record of 2+2+8+4+3 = 19 bytes.
        sliceOutput.writeShort((int) eventId);
        sliceOutput.writeShort((int) eventType);
        sliceOutput.writeLong(eventTime);
        if (eventType == ATTR_EVENT) {
            if (eventAttr == null) {
                eventAttr = Slices.utf8Slice(NULL_STR);
            }
            sliceOutput.writeInt(eventAttr.length());
            if (eventAttr.length() > 0) {
                sliceOutput.writeBytes(eventAttr);
            }
        }
        state.setData(sliceOutput);
    }

    @CombineFunction
    public static void combine(@AggregationState DynamicSliceOutputState state, @AggregationState DynamicSliceOutputState otherState) {
        DynamicSliceOutput sliceOutput = state.getData();
        DynamicSliceOutput otherSliceOutput = otherState.getData();
        // If this state is empty the other's buffer is adopted as is; an empty other state adds
        // nothing.
        if (null == sliceOutput) {
            state.setData(otherSliceOutput);
        } else if (null != otherSliceOutput) {
            Slice slice = sliceOutput.slice();
            // Assumes both buffers start with a map of the same length, since this buffer's header
            // length is used to skip the other buffer's header; the records are appended without
            // parsing.
            int mapLength = slice.getInt(0);
            int headerLen = 4 + mapLength;
            Slice otherSlice = otherSliceOutput.slice();
            int writeLen = otherSlice.length() - headerLen;
            sliceOutput.writeBytes(otherSlice, headerLen, writeLen);
        }
    }


    @OutputFunction("array(row(varchar,timestamp(3),varchar))")
    public static void output(@AggregationState DynamicSliceOutputState state, BlockBuilder out) {
        DynamicSliceOutput sliceOutput = state.getData();
        if (null == sliceOutput) {
            out.appendNull();
            return;
        }
        Slice slice = sliceOutput.slice();
        BasicSliceInput sliceInput = new BasicSliceInput(sliceOutput.slice());
        // The cursor reads the header and then each record in order; index tracks the cursor's
        // position so the loop stops at the end of the buffer.
        int mapLength = sliceInput.readInt();
        Slice eventIdMapSlice = sliceInput.readSlice(mapLength);
        // 读取映射表
        HashMap<Integer, String> eventIdMap = parseEventIdMap(eventIdMapSlice.toStringUtf8());
        List<EventEntity> eventEntityList = new ArrayList<>();
        for (int index = 4 + mapLength; index < slice.length(); ) {
            EventEntity eventEntity = new EventEntity();
            eventEntity.setEventId(sliceInput.readShort());
            int eventType = sliceInput.readShort();
            eventEntity.setEventType(eventType);
            eventEntity.setEventTime(sliceInput.readLong());
            index += 2 + 2 + 8;
            if (eventType == ATTR_EVENT) {
                int attrLength = sliceInput.readInt();
                String eventAttr = sliceInput.readSlice(attrLength).toStringUtf8();
                if (!NULL_STR.equals(eventAttr)) {
                    eventEntity.setEventAttr(eventAttr);
                }
                index += 4 + attrLength;
            }
            eventEntityList.add(eventEntity);
        }

        // 先sort
        eventEntityList.sort(Comparator.comparing(EventEntity::getEventTime)
                .thenComparing(EventEntity::getEventType));

        // 再标注属性
        List<EventEntity> resultList = markEventAttr(eventEntityList);

        // Opens the array value. Each event then opens and closes its own row entry inside it, and
        // closing the array after the loop ends the group's value.
        BlockBuilder outBuilder = out.beginBlockEntry();
        resultList.forEach(entity -> {
            BlockBuilder rowOutputBuilder = outBuilder.beginBlockEntry();
            // eventId
            String eventName = eventIdMap.get(entity.eventId);
            // An id missing from the map comes out as an empty name rather than null.
            VarcharType.VARCHAR.writeString(rowOutputBuilder, eventName == null ? "" : eventName);
            // eventTime
            TimestampType.TIMESTAMP_MILLIS.writeLong(rowOutputBuilder, entity.eventTime);
            // eventAttr
            if (entity.eventAttr == null) {
                rowOutputBuilder.appendNull();
            } else {
                VarcharType.VARCHAR.writeString(rowOutputBuilder, entity.eventAttr);
            }
            outBuilder.closeEntry();
        });
        out.closeEntry();
    }

    /**
     * Expects events sorted by time and then type, as output does, so at equal times a target (1)
     * comes before an attribute (2) and does not see it. Each attribute event replaces the current
     * one, a target takes the latest, and targets before any attribute are dropped. Example:
     * attribute A at t=1, target at t=2, attribute B at t=3, target at t=3 gives the targets at
     * t=2 and t=3, both tagged A.
     */
    private static List<EventEntity> markEventAttr(List<EventEntity> eventEntityList) {
        List<EventEntity> resultList = new ArrayList<>();
        EventEntity lastAttrEvent = null;
        for (EventEntity eventEntity : eventEntityList) {
            if (eventEntity.eventType == ATTR_EVENT) {
                lastAttrEvent = eventEntity;
                continue;
            }

            if (eventEntity.eventType == TARGET_EVENT && lastAttrEvent != null) {
                // 目标事件
                EventEntity resultEntity = new EventEntity();
                resultEntity.setEventId(eventEntity.eventId);
                resultEntity.setEventType(eventEntity.eventType);
                resultEntity.setEventTime(eventEntity.eventTime);
                // An attribute read back from the null marker still counts as the latest, so the
                // target is kept with a null attribute.
                resultEntity.setEventAttr(lastAttrEvent.eventAttr);
                resultList.add(resultEntity);
            }
        }
        return resultList;
    }

    private static class EventEntity {
        private int eventId;
        private int eventType;
        private long eventTime;
        private String eventAttr;

        public int getEventId() {
            return eventId;
        }

        public void setEventId(int eventId) {
            this.eventId = eventId;
        }

        public int getEventType() {
            return eventType;
        }

        public void setEventType(int eventType) {
            this.eventType = eventType;
        }

        public long getEventTime() {
            return eventTime;
        }

        public void setEventTime(long eventTime) {
            this.eventTime = eventTime;
        }

        public String getEventAttr() {
            return eventAttr;
        }

        public void setEventAttr(String eventAttr) {
            this.eventAttr = eventAttr;
        }
    }

    /**
     * Parses text such as "1:login;2:pay" into {1=login, 2=pay}, trimming both parts. The first
     * malformed entry stops parsing: the error is logged and the entries read before it are
     * returned.
     */
    public static HashMap<Integer, String> parseEventIdMap(String eventIdMapStr) {
        HashMap<Integer, String> eventIdMap = new HashMap<>();
        try {
            String[] eventInfoArray = eventIdMapStr.split(";");
            for (int i = 0; i < eventInfoArray.length; i++) {
                String eventInfo = eventInfoArray[i];
                String[] event = eventInfo.split(":");
                eventIdMap.put(Integer.valueOf(event[0].trim()), event[1].trim());
            }
        } catch (Exception ex) {
            logger.error("parseEventIdMap error", eventIdMapStr);
        }
        return eventIdMap;
    }
}
