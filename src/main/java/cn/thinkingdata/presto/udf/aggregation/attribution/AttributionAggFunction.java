package cn.thinkingdata.presto.udf.aggregation.attribution;

import cn.thinkingdata.presto.udf.aggregation.DynamicSliceOutputState;

import com.google.common.collect.Lists;

import io.airlift.slice.BasicSliceInput;
import io.airlift.slice.DynamicSliceOutput;
import io.airlift.slice.Slice;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.AggregationState;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects attribution events as packed bytes. Each buffer starts with a 17-byte header, followed
 * by one record per event. A record is 28 fixed bytes plus two string arrays.
 */
@AggregationFunction(value = "attribution_data")
public final class AttributionAggFunction
{
    private AttributionAggFunction()
    {
    }

    /**
     * The header is attributionType (8 bytes), then windowsMinute (8 bytes), then directIn (1
     * byte), for 17 bytes in all.
     */
    public static final int HEADER_LEN = 17;
    /**
     * The fixed part of each event is eventId (2 bytes), eventType (2 bytes), eventTime (8),
     * contribution (8) and totalValue (8), for 28 bytes in all.
     */
    public static final int EVENT_LEN = 28;

    @InputFunction
    public static void input(
            @AggregationState DynamicSliceOutputState state,
            @SqlType("bigint") long eventId,
            @SqlType("bigint") long eventType,
            @SqlType("timestamp(3)") long eventTime,
            @SqlType("double") double contribution,
            @SqlType("bigint") long totalValue,
            @SqlType("bigint") long attributionType,
            @SqlType("bigint") long windowsMinute,
            @SqlType("boolean") boolean directIn,
            @SqlType("array(varchar)") Block sourceGroupArray,
            @SqlType("array(varchar)") Block targetGroupArray)
    {
        DynamicSliceOutput sliceOutput = state.getData();
        // Only the first row of a group writes the header. Any later rows' attributionType, window
        // and directIn values are ignored.
        if (null == sliceOutput) {
            // A capacity of 45 is the header plus one event's fixed bytes (17 + 28).
            sliceOutput = new DynamicSliceOutput(45);
            sliceOutput.writeLong(attributionType);
            sliceOutput.writeLong(windowsMinute);
            sliceOutput.writeBoolean(directIn);
            state.setData(sliceOutput);
        }
        // eventId and eventType are stored as 16-bit values. Inputs outside the short range are
        // truncated.
        sliceOutput.writeShort((short) eventId);
        sliceOutput.writeShort((short) eventType);
        sliceOutput.writeLong(eventTime);
        sliceOutput.writeDouble(contribution);
        sliceOutput.writeLong(totalValue);
        AttributionUtils.writeArray(sliceOutput, sourceGroupArray);
        AttributionUtils.writeArray(sliceOutput, targetGroupArray);
    }

    @CombineFunction
    public static void combine(
            @AggregationState DynamicSliceOutputState state,
            @AggregationState DynamicSliceOutputState otherState)
    {
        DynamicSliceOutput sliceOutput = state.getData();
        DynamicSliceOutput otherSliceOutput = otherState.getData();
        if (null == sliceOutput) {
            state.setData(otherSliceOutput);
        }
        else if (null != otherSliceOutput) {
            // Combine skips the other buffer's 17-byte header and appends only its events.
            // Combined states therefore keep this state's header values.
            Slice otherSlice = otherSliceOutput.slice();
            int writeLen = otherSlice.length() - HEADER_LEN;
            sliceOutput.writeBytes(otherSlice, HEADER_LEN, writeLen);
        }
    }

    @OutputFunction("array(row(bigint,bigint,bigint,double,array(varchar),array(varchar)))")
    public static void output(@AggregationState DynamicSliceOutputState state, BlockBuilder out)
    {
        DynamicSliceOutput sliceOutput = state.getData();
        // A group that received no rows produces a SQL null, not an empty array.
        if (null == sliceOutput) {
            out.appendNull();
            return;
        }
        Slice slice = sliceOutput.slice();
        // The fields must be read back in exactly the order input() wrote them.
        BasicSliceInput sliceInput = new BasicSliceInput(sliceOutput.slice());
        int index;
        long attributionType = sliceInput.readLong();
        long windowsGap = sliceInput.readLong();
        boolean directIn = sliceInput.readBoolean();
        List<EventEntity> eventEntityList = new ArrayList<>();
        // index counts the bytes consumed so far. The loop ends when every appended event has been
        // read.
        for (index = HEADER_LEN; index < slice.length(); ) {
            EventEntity eventEntity = new EventEntity();
            eventEntity.setEventId(sliceInput.readShort());
            eventEntity.setEventType(sliceInput.readShort());
            eventEntity.setEventTime(sliceInput.readLong());
            eventEntity.setContribution(sliceInput.readDouble());
            eventEntity.setTotalValue(sliceInput.readLong());
            index += EVENT_LEN;
            List<String> sourceGroup = Lists.newArrayList();
            // readArray returns the number of bytes it consumed, which is added to index to keep
            // it aligned with the input position.
            int sourceLength = AttributionUtils.readArray(sliceInput, sourceGroup);
            index += sourceLength;
            eventEntity.setSourceGroup(sourceGroup);
            // setIdInfo is called after the source group is set and before the target group is
            // set.
            eventEntity.setIdInfo();
            List<String> targetGroup = Lists.newArrayList();
            int targetLength = AttributionUtils.readArray(sliceInput, targetGroup);
            index += targetLength;
            eventEntity.setTargetGroup(targetGroup);
            eventEntityList.add(eventEntity);
        }
        AttributionUtils.fillEventsContribution(
                eventEntityList,
                attributionType,
                windowsGap,
                false);
        AttributionUtils.handleResult(eventEntityList, out, directIn);
    }
}
