/*
 * Implements the Trino aggregation ta_collect_meta, which infers a property schema from JSON
 * tracking records. The input step parses each row and filters it by its #type and event name. It
 * then records the row's properties, with their detected types, into a MetaInfo kept in the
 * aggregation state. The combine step merges partial states, and the output step renders the
 * merged MetaInfo as one JSON varchar, or null when no row was accepted.
 */
package cn.thinkingdata.presto.udf.etl;

import cn.thinkingdata.presto.udf.util.CommonUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.airlift.slice.Slice;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AggregationFunction;
import io.trino.spi.function.AggregationState;
import io.trino.spi.function.CombineFunction;
import io.trino.spi.function.InputFunction;
import io.trino.spi.function.OutputFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.VarcharType;

import java.util.HashSet;
import java.util.Set;

@AggregationFunction("ta_collect_meta")
public final class CollectMetaFunction
{
    private CollectMetaFunction()
    {
    }

    /**
     * A row is dropped silently, leaving the state unchanged, if it is not valid JSON, has an
     * unknown or missing #type, or lacks a properties object. An event row without a valid
     * #event_name is dropped the same way.
     */
    @InputFunction
    public static void input(@AggregationState MetaInfoState state,
            @SqlType(StandardTypes.VARCHAR) Slice content,
            @SqlType("array(varchar)") Block ignoreEventProperties,
            @SqlType("array(varchar)") Block ignoreUserProperties)
    {
        final JSONObject jsonObj;
        try {
            jsonObj = JSON.parseObject(content.toStringUtf8());
        }
        catch (Exception e) {
            return;
        }
        // Empty content parses to null without throwing; it is skipped like malformed JSON.
        if (jsonObj == null) {
            return;
        }
        final String type = jsonObj.getString("#type");
        final TrackType trackType = TrackType.parseNullable(type);
        if (trackType == null) {
            return;
        }

        final JSONObject properties = jsonObj.getJSONObject("properties");
        if (properties == null) {
            return;
        }

        final String eventName;
        if (trackType.isEvent()) {
            eventName = jsonObj.getString("#event_name");
            if (eventName == null) {
                return;
            }
            if (!StringUtil.isEventNameValid(eventName)) {
                return;
            }
        }
        else {
            eventName = null;
        }

        // The ignore set is rebuilt for every row: the fixed system properties, plus the non-null
        // names from whichever argument array matches the record kind (event or user).
        final Set<String> ignoredPropertySet = new HashSet<>();
        // property key of json is "#type"
        ignoredPropertySet.add("#type");
        ignoredPropertySet.addAll(TaConstants.SYSTEM_PROPERTY_SET);
        CommonUtil.collectNonNullItem(ignoredPropertySet, trackType.isEvent() ? ignoreEventProperties : ignoreUserProperties);

        MetaInfo metaInfo = state.getData();
        // The state starts empty, so the first accepted row allocates the MetaInfo and rejected
        // rows never do; this is what lets output return null for a group with no usable rows.
        if (metaInfo == null) {
            metaInfo = new MetaInfo();
            state.setData(metaInfo);
        }

        RecordProcessUtil.processProperties(trackType,
                eventName,
                ignoredPropertySet,
                metaInfo,
                properties);
    }

    @CombineFunction
    public static void combine(@AggregationState MetaInfoState state, @AggregationState MetaInfoState otherState)
    {
        final MetaInfo metaInfo = state.getData();
        final MetaInfo otherMetaInfo = otherState.getData();
        // If this side holds nothing yet, it adopts the other side's MetaInfo. Otherwise the other
        // is merged into it, and a null other side changes nothing.
        if (metaInfo == null) {
            state.setData(otherMetaInfo);
        }
        else if (otherMetaInfo != null) {
            metaInfo.combine(otherMetaInfo);
        }
    }

    @OutputFunction(StandardTypes.VARCHAR)
    public static void output(@AggregationState MetaInfoState state, BlockBuilder out)
    {
        final MetaInfo metaInfo = state.getData();
        if (metaInfo == null) {
            out.appendNull();
        }
        else {
            final String jsonString = metaInfo.toOutputJsonString();
            // The varchar type is sized to the JSON string's length, so the written value fits its
            // declared bound.
            VarcharType.createVarcharType(jsonString.length()).writeString(out, jsonString);
        }
    }

}
