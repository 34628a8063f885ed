/*
 * Computes how much of each target event's contribution goes to the source events before it, and
 * serializes the data the aggregation needs. Strings and string arrays are stored as
 * length-prefixed bytes by writeSlice and writeArray and read back by readArray.
 * fillEventsContribution sorts one list of events. For each target event it gathers the source
 * events inside its time window and hands them to a relation or base strategy. That strategy adds
 * the target's contribution into each chosen source's per-target-group map, or leaves the target
 * marked valid. handleResult must run afterwards, since it reads those maps and valid flags and
 * writes a single array of rows into the output.
 */
package cn.thinkingdata.presto.udf.aggregation.attribution;

import com.google.common.collect.Lists;

import io.airlift.slice.BasicSliceInput;
import io.airlift.slice.DynamicSliceOutput;
import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.type.ArrayType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.chrono.ISOChronology;

import static cn.thinkingdata.presto.udf.util.DateTimes.microsToMillis;
import static io.trino.spi.type.BigintType.BIGINT;
import static io.trino.spi.type.DoubleType.DOUBLE;
import static io.trino.spi.type.VarcharType.VARCHAR;

public class AttributionUtils {
    private AttributionUtils() {
    }

    /**
     * Writes a 4-byte length followed by the bytes, so an empty slice becomes just a zero length,
     * which readArray reads back as an empty string.
     */
    public static void writeSlice(DynamicSliceOutput sliceOutput, Slice slice) {
        sliceOutput.writeInt(slice.length());
        if (slice.length() > 0) {
            sliceOutput.writeBytes(slice);
        }
    }

    /**
     * Writes the position count; a null position is written as an empty slice, so every entry
     * keeps its position and readArray reads it back as an empty string.
     */
    public static void writeArray(DynamicSliceOutput sliceOutput, Block block) {
        int arraySize = block.getPositionCount();
        sliceOutput.writeInt(arraySize);
        if (block != null && arraySize > 0) {
            for (int i = 0; i < arraySize; i++) {
                writeSlice(sliceOutput, block.isNull(i) ? Slices.EMPTY_SLICE : VARCHAR.getSlice(block, i));
            }
        }
    }

    /**
     * Appends each decoded string to list and returns the number of bytes consumed, so the caller
     * can track its position: 4 for the count plus 4 and the byte length per entry, so ["ab","c"]
     * gives 4 + 6 + 5 = 15. Lengths are UTF-8 byte counts, not character counts.
     */
    public static int readArray(BasicSliceInput sliceInput, List<String> list) {
        int length = 4;
        int arrayLength = sliceInput.readInt();
        for (int i = 0; i < arrayLength; i++) {
            length += 4;
            int sliceLen = sliceInput.readInt();
            length += sliceLen;
            list.add(sliceInput.readSlice(sliceLen).toStringUtf8());
        }
        return length;
    }

    /**
     * Builds a VARCHAR block from the strings and writes it as one array value into the current
     * row; an empty list gives an empty array.
     */
    public static void writeList(BlockBuilder rowOutputBuilder, List<String> list) {
        ArrayType arrayType = new ArrayType(VARCHAR);
        BlockBuilder builder = VARCHAR.createBlockBuilder(null,2);
        list.forEach(s -> VARCHAR.writeString(builder, s));
        arrayType.writeObject(rowOutputBuilder, builder.build());
    }

    public static void fillEventsContribution(List<EventEntity> eventEntityList, final long attributionType, long windowsGap, boolean relationProp) {
        // Sorting by time, then event id, fixes the order for equal timestamps, and the backward
        // scan below depends on it: once one earlier event falls outside the window, every event
        // before it does too, so the loop can break.
        eventEntityList.sort(Comparator.comparing(EventEntity::getEventTime).thenComparing(EventEntity::getEventId));
        for (int rightIndex = 0; rightIndex < eventEntityList.size(); rightIndex++) {
            EventEntity ev = eventEntityList.get(rightIndex);
            if (ev.isTargetEvent()) {
                long targetEventTime = ev.getEventTime();
                List<Integer> eventIndexes = new ArrayList<>();
                // Walks back from the target. Other target events in between do not stop the scan;
                // only leaving the window does. Events with the same time that sort after the
                // target are not considered.
                for (int i = rightIndex - 1; i >= 0; i--) {
                    EventEntity leftEvent = eventEntityList.get(i);
                    if (!inWindows(leftEvent.getEventTime(), targetEventTime, windowsGap)) {
                        break;
                    }

                    if (leftEvent.isSourceEvent()) {
                        eventIndexes.add(i);
                    }
                }
                // 升序
                eventIndexes.sort(Integer::compareTo);
                // After the ascending sort, index 0 is the earliest source and the last index is
                // the latest, which FIRST and LAST rely on.
                if (relationProp) {
                    relationAttributeToSourceEvents(eventEntityList, ev, eventIndexes, attributionType);
                } else {
                    baseAttributeToSourceEvents(eventEntityList, ev, eventIndexes, attributionType);
                }
            }
        }
    }

    /**
     * Times are in microseconds (they pass through microsToMillis), so a gap in minutes is scaled
     * by 60,000,000: a gap of 30 allows up to 1,800,000,000 microseconds, inclusive. A gap of zero
     * or less instead requires both events to fall on the same UTC calendar day.
     */
    private static boolean inWindows(long sourceEventTime, long targetEventTime, long windowsGap) {
         if (windowsGap > 0) {
             return targetEventTime - sourceEventTime <= windowsGap * 60 * 1000 * 1000;
         } else {
             long sourceEventTimeTruncDay = ISOChronology.getInstanceUTC().dayOfMonth().roundFloor(microsToMillis(sourceEventTime));
             long targetEventTimeTruncDay = ISOChronology.getInstanceUTC().dayOfMonth().roundFloor(microsToMillis(targetEventTime));
             return sourceEventTimeTruncDay == targetEventTimeTruncDay;
         }
    }

    /**
     * Attributes only to sources whose sourceProp equals the entry in the target's targetProp at
     * the index given by the source's event id. The target is marked valid first and flipped to
     * invalid only when some source receives its contribution. A target with no sources, no match
     * or an unknown type therefore stays valid and feeds the direct rows in handleResult.
     */
    private static void relationAttributeToSourceEvents(List<EventEntity> eventEntityList, EventEntity targetEvent, List<Integer> sourceEventIndexes, final long attributionType) {
        int sourceSize = sourceEventIndexes.size();
        targetEvent.setValid(true);

        if (sourceSize == 0) {
            return;
        }

        switch ((int) attributionType) {
            case AttributionType.FIRST:
                for (int i = 0; i < sourceSize; i++) {
                    EventEntity firstEvent = eventEntityList.get(sourceEventIndexes.get(i));
                    if (Objects.equals(targetEvent.getTargetProp().get(firstEvent.getEventId()), firstEvent.getSourceProp())) {
                        targetEvent.setValid(false);
                        firstEvent.addContribution(targetEvent.getTargetGroup(), targetEvent.getContribution());
                        break;
                    }
                }
                return;
            case AttributionType.LAST:
                for (int i = sourceSize - 1; i >= 0; i--) {
                    EventEntity lastEvent = eventEntityList.get(sourceEventIndexes.get(i));
                    if (Objects.equals(targetEvent.getTargetProp().get(lastEvent.getEventId()), lastEvent.getSourceProp())) {
                        targetEvent.setValid(false);
                        lastEvent.addContribution(targetEvent.getTargetGroup(), targetEvent.getContribution());
                        break;
                    }
                }
                return;
            case AttributionType.LINEAR:
                List<EventEntity> validEvent = sourceEventIndexes.stream().map(eventEntityList::get).filter(eventEntity -> Objects.equals(targetEvent.getTargetProp().get(eventEntity.getEventId()), eventEntity.getSourceProp())).collect(Collectors.toList());
                if (validEvent.isEmpty()) {
                    break;
                }
                // Splits the contribution evenly over the matching sources, e.g. a contribution of
                // 1.0 over 4 matches gives 0.25 each.
                double everyEventContrib = targetEvent.getContribution() / validEvent.size();
                targetEvent.setValid(false);
                validEvent.forEach(eventEntity -> {
                    eventEntity.addContribution(targetEvent.getTargetGroup(), everyEventContrib);
                });
                break;
            default:
                return;
        }
    }

    /**
     * Attributes without checking properties: FIRST gives the whole contribution to the earliest
     * source, LAST to the latest, and LINEAR splits it evenly. The valid flag is set to true only
     * when there are no sources or the type is unknown; otherwise it is left as it was.
     */
    private static void baseAttributeToSourceEvents(List<EventEntity> eventEntityList, EventEntity targetEvent, List<Integer> sourceEventIndexes, long attributionType) {
        if (sourceEventIndexes.size() == 0) {
            targetEvent.setValid(true);
            return;
        }
        switch ((int) attributionType) {
            case AttributionType.FIRST:
                EventEntity firstEvent = eventEntityList.get(sourceEventIndexes.get(0));
                firstEvent.addContribution(targetEvent.getTargetGroup(), targetEvent.getContribution());
                break;
            case AttributionType.LAST:
                EventEntity lastEvent = eventEntityList.get(sourceEventIndexes.get(sourceEventIndexes.size() - 1));
                lastEvent.addContribution(targetEvent.getTargetGroup(), targetEvent.getContribution());
                break;
            case AttributionType.LINEAR:
                double everyEventContrib = targetEvent.getContribution() / sourceEventIndexes.size();
                sourceEventIndexes.forEach(index -> {
                    EventEntity eventEntity = eventEntityList.get(index);
                    eventEntity.addContribution(targetEvent.getTargetGroup(), everyEventContrib);
                });
                break;
            default:
                targetEvent.setValid(true);
        }
    }

    /**
     * Writes one array entry into out holding rows of (event id, count, valid count, contribution
     * sum, source group, target group). Each row is opened and closed inside the outer entry, and
     * out.closeEntry must come last.
     */
    public static void handleResult(List<EventEntity> eventEntityList, BlockBuilder out, boolean directIn) {
        // Maps each source key to the totalValue of the first source event with that key; later
        // duplicates are dropped by the merge function rather than raising an error.
        Map<String, Long> eventCountMap = eventEntityList.stream().filter(EventEntity::isSourceEvent).collect(Collectors.toMap(EventEntity::getIdSource, EventEntity::getTotalValue, (s1, s2) -> s1));
        List<SourceEventEntity> resultList = fetchSourceList(eventEntityList);
        Map<BaseSourceEventGroup, List<SourceEventEntity>> eventListMap = resultList.stream().collect(Collectors.groupingBy(SourceEventEntity::getBaseSourceEventGroup));
        BlockBuilder outBuilder = out.beginBlockEntry();

        eventListMap.forEach( (targetIdSource, eventList) -> {
            long count = eventCountMap.get(targetIdSource.fetchIdSource());
            // The valid count is the number of (source event, target group) contributions that
            // landed in this group.
            long validCount = eventList.size();
            // groupingBy never yields an empty list, so the reduce always has a value for get.
            double contributionSum = eventList.stream().map(SourceEventEntity::getContribution).reduce(Double::sum).get();
            BlockBuilder rowOutputBuilder = outBuilder.beginBlockEntry();
            BIGINT.writeLong(rowOutputBuilder, targetIdSource.getEventId());
            BIGINT.writeLong(rowOutputBuilder, count);
            BIGINT.writeLong(rowOutputBuilder, validCount);
            DOUBLE.writeDouble(rowOutputBuilder, contributionSum);
            writeList(rowOutputBuilder, targetIdSource.getSourceGroup());
            writeList(rowOutputBuilder, targetIdSource.getTargetGroup());
            outBuilder.closeEntry();
        });

        // With directIn, targets still marked valid, meaning no source took their contribution,
        // are summed per event id and target group. They are written with an empty source group
        // and zero counts.
        if (directIn) {
            List<SourceEventEntity> targetList = fetchTargetList(eventEntityList);
            Map<BaseSourceEventGroup, Double> directContributionMap = targetList.stream().collect(Collectors.groupingBy(SourceEventEntity::getBaseSourceEventGroup, Collectors.summingDouble(SourceEventEntity::getContribution)));
            directContributionMap.forEach( (baseSourceEventGroup, val)-> {
                BlockBuilder rowOutputBuilder = outBuilder.beginBlockEntry();
                BIGINT.writeLong(rowOutputBuilder, baseSourceEventGroup.getEventId());
                BIGINT.writeLong(rowOutputBuilder, 0L);
                BIGINT.writeLong(rowOutputBuilder, 0L);
                DOUBLE.writeDouble(rowOutputBuilder, val);
                writeList(rowOutputBuilder, baseSourceEventGroup.getSourceGroup());
                writeList(rowOutputBuilder, baseSourceEventGroup.getTargetGroup());
                outBuilder.closeEntry();
            });
        }

        out.closeEntry();

    }

    /**
     * Expands each source event's map into one entity per target group it received contribution
     * for; sources with empty maps add nothing.
     */
    private static List<SourceEventEntity> fetchSourceList(List<EventEntity> eventEntityList) {
        List<SourceEventEntity> result= Lists.newArrayList();
        eventEntityList.stream().filter(eventEntity -> eventEntity.isSourceEvent() && !eventEntity.getMap().isEmpty()).forEach(eventEntity -> {
            eventEntity.getMap().forEach((strings, val)-> {
                SourceEventEntity sourceEvent = eventEntity.copy(strings, val);
                result.add(sourceEvent);
            });
        });
        return result;
    }

    private static List<SourceEventEntity> fetchTargetList(List<EventEntity> eventEntityList) {
        List<SourceEventEntity> result= Lists.newArrayList();
        eventEntityList.stream().filter(eventEntity -> eventEntity.isTargetEvent() && eventEntity.isValid()).forEach(eventEntity -> {
            result.add(eventEntity.copyTarget());
        });
        return result;
    }
}
