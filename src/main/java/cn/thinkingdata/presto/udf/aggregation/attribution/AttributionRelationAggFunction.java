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
 * Same layout as attribution_data, but each event also carries a source prop string and a target
 * prop array. Those are appended after the two group arrays.
 */
@AggregationFunction(value = "attribution_data_relation")
public final class AttributionRelationAggFunction
{
    private AttributionRelationAggFunction()
    {
    }

    /**
     * The 17-byte header is attributionType (8 bytes), windowsMinute (8 bytes) and directIn (1
     * byte).
     */
    public static final int HEADER_LEN = 17;
    /**
     * The fixed event bytes are eventId, eventType, eventTime, contribution and totalValue: 2 + 2
     * + 8 + 8 + 8 = 28.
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
            @SqlType("array(varchar)") Block targetGroupArray,
            @SqlType("varchar") Slice sourceProp,
            @SqlType("array(varchar)") Block targetProp)
    {
        DynamicSliceOutput sliceOutput = state.getData();
        // Only the first row of a group fixes the header values.
        if (null == sliceOutput) {
            sliceOutput = new DynamicSliceOutput(45);
            sliceOutput.writeLong(attributionType);
            sliceOutput.writeLong(windowsMinute);
            sliceOutput.writeBoolean(directIn);
            state.setData(sliceOutput);
        }
        // Id and type are truncated to 16 bits.
        sliceOutput.writeShort((short) eventId);
        sliceOutput.writeShort((short) eventType);
        sliceOutput.writeLong(eventTime);
        sliceOutput.writeDouble(contribution);
        sliceOutput.writeLong(totalValue);
        AttributionUtils.writeArray(sliceOutput, sourceGroupArray);
        AttributionUtils.writeArray(sliceOutput, targetGroupArray);
        // output() reads sourceProp back as a 4-byte length followed by that many bytes.
        AttributionUtils.writeSlice(sliceOutput, sourceProp);
        AttributionUtils.writeArray(sliceOutput, targetProp);
    }

    @CombineFunction
    public static void combine(
            @AggregationState DynamicSliceOutputState state,
            @AggregationState DynamicSliceOutputState otherState)
    {
        DynamicSliceOutput curSliceOutput = state.getData();
        DynamicSliceOutput otherSliceOutput = otherState.getData();

        if (null == curSliceOutput) {
            state.setData(otherSliceOutput);
        }
        else if (null != otherSliceOutput) {
            // Only events are appended from the other state. Its header is skipped, so this
            // state's header applies to the merged data.
            Slice otherSlice = otherSliceOutput.slice();
            int writeLen = otherSlice.length() - HEADER_LEN;
            curSliceOutput.writeBytes(otherSlice, HEADER_LEN, writeLen);
        }
    }

    @OutputFunction("array(row(bigint,bigint,bigint,double,array(varchar),array(varchar)))")
    public static void output(@AggregationState DynamicSliceOutputState state, BlockBuilder out)
    {
        DynamicSliceOutput sliceOutput = state.getData();
        // A group with no input yields a SQL null.
        if (null == sliceOutput) {
            out.appendNull();
            return;
        }
        Slice slice = sliceOutput.slice();
        BasicSliceInput sliceInput = new BasicSliceInput(sliceOutput.slice());
        int index;
        long attributionType = sliceInput.readLong();
        long windowsGap = sliceInput.readLong();
        boolean directIn = sliceInput.readBoolean();
        List<EventEntity> eventEntityList = new ArrayList<>();
        // index advances by each event's byte length until the whole buffer has been consumed.
        for (index = HEADER_LEN; index < slice.length();) {
            EventEntity eventEntity = new EventEntity();
            eventEntity.setEventId(sliceInput.readShort());
            eventEntity.setEventType(sliceInput.readShort());
            eventEntity.setEventTime(sliceInput.readLong());
            eventEntity.setContribution(sliceInput.readDouble());
            eventEntity.setTotalValue(sliceInput.readLong());
            index += EVENT_LEN;
            List<String> sourceGroup = Lists.newArrayList();
            int sourceLength = AttributionUtils.readArray(sliceInput, sourceGroup);
            index += sourceLength;
            eventEntity.setSourceGroup(sourceGroup);
            eventEntity.setIdInfo();
            List<String> targetGroup = Lists.newArrayList();
            int targetLength = AttributionUtils.readArray(sliceInput, targetGroup);
            index += (targetLength);
            eventEntity.setTargetGroup(targetGroup);
            // Counts the length prefix of sourceProp separately from its bytes. For a 5-byte prop,
            // index advances by 4 + 5.
            index += Integer.BYTES;
            int sliceLen = sliceInput.readInt();
            index += (sliceLen);
            eventEntity.setSourceProp(sliceInput.readSlice(sliceLen).toStringUtf8());
            List<String> targetProp = Lists.newArrayList();
            index += AttributionUtils.readArray(sliceInput, targetProp);
            eventEntity.setTargetProp(targetProp);
            eventEntityList.add(eventEntity);
        }
        // The true flag selects the relation mode, which uses the prop fields.
        AttributionUtils.fillEventsContribution(eventEntityList, attributionType, windowsGap, true);
        AttributionUtils.handleResult(eventEntityList, out, directIn);
    }
}
