/*
 * Registers Trino SQL scalar functions that reshape JSON tracking records and read typed values
 * out of a varchar-to-varchar map. The two transform functions share one private routine. It
 * parses the content, lifts mapped fields to the top level under new names, and nests the
 * remaining fields under "properties". The extract function goes the other way and flattens
 * "properties" and the top-level fields into one lower-cased map. Every ta_map_get_* variant
 * starts from taMapGetVarchar's key lookup and returns SQL NULL when that yields nothing; the
 * typed variants then convert the text with TypeUtil casts.
 */
package cn.thinkingdata.presto.udf.etl;

import cn.thinkingdata.presto.udf.util.ChronologyUtil;
import cn.thinkingdata.presto.udf.util.DateTimes;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.StandardErrorCode;
import io.trino.spi.TrinoException;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.block.SingleMapBlock;
import io.trino.spi.function.Description;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlNullable;
import io.trino.spi.function.SqlType;
import io.trino.spi.function.TypeParameter;
import io.trino.spi.type.ArrayType;
import io.trino.spi.type.MapType;
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.TypeUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static io.trino.spi.type.VarcharType.VARCHAR;

public class ScalarFunctions {

    /**
     * Keeps the class from being instantiated; it only carries static functions.
     */
    private ScalarFunctions(){

    }

    @Description("Transform track data from customer's format to TE track")
    @ScalarFunction("ta_transform_to_track")
    @SqlNullable
    @SqlType(StandardTypes.VARCHAR)
    public static Slice taTransformToTrack(@SqlType(StandardTypes.VARCHAR) Slice content, @SqlType("map(varchar,varchar)") Block block){
        return taTransformToTrack(content, block, TrackType.TRACK);
    }

    @Description("Transform track data from customer's format to TE user_set")
    @ScalarFunction("ta_transform_to_user_set")
    @SqlNullable
    @SqlType(StandardTypes.VARCHAR)
    public static Slice taTransformToUserSet(@SqlType(StandardTypes.VARCHAR) Slice content, @SqlType("map(varchar,varchar)") Block block){
        return taTransformToTrack(content, block, TrackType.USER_SET);
    }

    /**
     * keyMapping is the block of a map(varchar,varchar) whose keys are output names and whose
     * values are source field names. Example: mapping {"#account_id":"uid"} with content
     * {"uid":"u1","x":5} gives an object with "#type":"track", "#account_id":"u1" and
     * "properties":{"x":5}.
     */
    private static Slice taTransformToTrack(Slice content, Block keyMapping, TrackType trackType){
        JSONObject jsonObj;
        try {
            // Malformed JSON surfaces as an INVALID_FUNCTION_ARGUMENT error instead of a raw
            // parser exception.
            jsonObj = JSON.parseObject(content.toStringUtf8());
        }catch (JSONException e){
            throw new TrinoException(StandardErrorCode.INVALID_FUNCTION_ARGUMENT, e);
        }
        // Empty content parses to null without throwing; it is an invalid argument as well.
        if(jsonObj == null){
            throw new TrinoException(StandardErrorCode.INVALID_FUNCTION_ARGUMENT, "content is not a JSON object");
        }
        JSONObject result = new JSONObject();
        // "#type" is written before the mapping loop, so a mapping whose output name is "#type"
        // replaces it, while an output name of "properties" is itself overwritten by the remainder
        // object at the end.
        result.put("#type", trackType.getValue());

        Set<String> originalKeys = new HashSet<>(keyMapping.getPositionCount() / 2);
        // Map blocks store entries flattened, with the key at an even position and its value at
        // the next odd one, so stepping by two visits each entry once.
        for(int i = 0; i < keyMapping.getPositionCount(); i+=2){
            String newKey = VARCHAR.getSlice(keyMapping, i).toStringUtf8();
            String originalKey = VARCHAR.getSlice(keyMapping, i + 1).toStringUtf8();
            // A source field missing from the content yields null for its output key.
            Object value = jsonObj.get(originalKey);
            result.put(newKey, value);
            originalKeys.add(originalKey);
        }

        // Removal waits until every entry has been read, so one source field mapped to several
        // output names is copied to each of them; the set also drops repeats.
        for(String originalKey: originalKeys){
            jsonObj.remove(originalKey);
        }
        // The content object itself, minus the mapped fields, becomes the nested properties, so
        // every unmapped field is kept.
        result.put("properties", jsonObj);

        return Slices.utf8Slice(JSON.toJSONString(result));
    }

    @Description("Extract properties from track data")
    @ScalarFunction("ta_extract_track_properties")
    @SqlNullable
    @SqlType("map(varchar,varchar)")
    public static Block taExtractTrackProperties(@TypeParameter("map(varchar,varchar)") MapType toMapType, @SqlType(StandardTypes.VARCHAR) Slice content) {
        JSONObject jsonObj;
        try {
            jsonObj = JSON.parseObject(content.toStringUtf8());
        }catch (JSONException e){
            throw new TrinoException(StandardErrorCode.INVALID_FUNCTION_ARGUMENT, e);
        }
        // Empty content parses to null without throwing; it is an invalid argument as well.
        if(jsonObj == null){
            throw new TrinoException(StandardErrorCode.INVALID_FUNCTION_ARGUMENT, "content is not a JSON object");
        }
        // A missing or null "properties" field starts from an empty object, so content without one
        // still yields its top-level fields.
        JSONObject properties = jsonObj.getJSONObject("properties");
        if(properties == null){
            properties = new JSONObject();
        }
        jsonObj.remove("properties");
        // After this merge, properties holds both levels, and on an identical key the top-level
        // value wins.
        properties.putAll(jsonObj);
        // Keys are lower-cased into one map, top-level keys last, so keys differing only in case
        // collapse to one entry and a top-level value still replaces a nested one.
        Map<String, Object> lowerCased = new HashMap<>();
        // Example: {"a":1,"properties":{"A":2,"b":3}} leaves properties as {"A":2,"b":3,"a":1}.
        // Whichever of "A" or "a" is iterated last wins here, but the second loop rewrites "a" to
        // 1, giving a→"1" and b→"3".
        for(Map.Entry<String, Object> entry: properties.entrySet()){
            lowerCased.put(entry.getKey().toLowerCase(), entry.getValue());
        }
        for(Map.Entry<String, Object> entry: jsonObj.entrySet()){
            lowerCased.put(entry.getKey().toLowerCase(), entry.getValue());
        }

        // Builds a one-position map block. beginBlockEntry opens the single map, each key is
        // followed by exactly one value, and closeEntry must run before getObject reads that only
        // position. Keys come from a HashMap, so none repeats.
        BlockBuilder mapBlockBuilder = toMapType.createBlockBuilder(null, 1);
        BlockBuilder blockBuilder = mapBlockBuilder.beginBlockEntry();

        for(Map.Entry<String, Object> entry: lowerCased.entrySet()){
            VARCHAR.writeString(blockBuilder, entry.getKey());
            // A JSON null becomes a SQL NULL value rather than the text "null"; every other value,
            // nested objects and arrays included, is stored as its toString text.
            if(entry.getValue() == null){
                blockBuilder.appendNull();
            }else{
                VARCHAR.writeString(blockBuilder, entry.getValue().toString());
            }
        }
        mapBlockBuilder.closeEntry();

        return toMapType.getObject(mapBlockBuilder, mapBlockBuilder.getPositionCount() - 1);
    }

    @Description("Get string value from map")
    @ScalarFunction("ta_map_get_varchar")
    @SqlNullable
    @SqlType(StandardTypes.VARCHAR)
    public static Slice taMapGetVarchar(@SqlType("map(varchar,varchar)") Block map, @SqlType(StandardTypes.VARCHAR) Slice key) {
        // The lookup is an exact, case-sensitive key match, and seekKeyExact gives -1 when the key
        // is absent; a missing key and a NULL value both come back as null.
        SingleMapBlock mapBlock = (SingleMapBlock) map;
        int valuePosition = mapBlock.seekKeyExact(key);
        if (valuePosition == -1) {
            return null;
        }
        return (Slice) TypeUtils.readNativeValue(VARCHAR, mapBlock, valuePosition);
    }

    @Description("Get value from map and cast to number")
    @ScalarFunction(value = "ta_map_get_double")
    @SqlNullable
    @SqlType(StandardTypes.DOUBLE)
    public static Double taMapGetDouble(@SqlType("map(varchar, varchar)") Block map, @SqlType("varchar") Slice key){
        Slice value = taMapGetVarchar(map, key);
        if(value == null){
            return null;
        }
        return TypeUtil.castToDouble(value.toStringUtf8());
    }

    @Description("Get value from map and cast to boolean")
    @ScalarFunction("ta_map_get_boolean")
    @SqlNullable
    @SqlType(StandardTypes.BOOLEAN)
    public static Boolean taMapGetBoolean(@SqlType("map(varchar,varchar)") Block map, @SqlType(StandardTypes.VARCHAR) Slice key) {
        Slice value = taMapGetVarchar(map, key);
        if(value == null){
            return null;
        }
        return TypeUtil.castToBoolean(value.toStringUtf8());
    }

    @Description("Get value from map and cast to boolean")
    @ScalarFunction("ta_map_get_timestamp")
    @SqlNullable
    @SqlType("timestamp(3)")
    public static Long taMapGetTimestamp(@SqlType("map(varchar,varchar)") Block map, @SqlType(StandardTypes.VARCHAR) Slice key) {
        Slice value = taMapGetVarchar(map, key);
        if(value == null){
            return null;
        }
        Date date = TypeUtil.castToTimestamp(value.toStringUtf8());
        // The parsed instant is shifted from UTC into the local time of
        // ChronologyUtil.DEFAULT_ZONE, so the zone-less timestamp shows that zone's wall-clock
        // time.
        long millis = ChronologyUtil.DEFAULT_ZONE.convertUTCToLocal(date.getTime());
        return DateTimes.millisToMicros(millis);
    }


    @Description("Get value from map and cast to boolean")
    @ScalarFunction("ta_map_get_array_varchar")
    @SqlNullable
    @SqlType("array(varchar)")
    public static Block taMapGetArrayVarchar(@TypeParameter("array(varchar)") ArrayType arrayType, @SqlType("map(varchar,varchar)") Block map, @SqlType(StandardTypes.VARCHAR) Slice key) {
        Slice value = taMapGetVarchar(map, key);
        if(value == null){
            return null;
        }
        // At most 500 elements are kept. Null elements and elements longer than 255 UTF-16 chars
        // are dropped and do not count toward the cap. Example: from 600 strings where the 3rd is
        // 300 chars long, elements 1–2 and 4–501 are kept, which makes 500.
        List<String> list = TypeUtil.castToListString(value.toStringUtf8());
        BlockBuilder resultBuilder = VARCHAR.createBlockBuilder(null, list.size());
        int count = 0;
        for(String element: list){
            if(count >= 500){
                break;
            }
            if(element != null && element.length() <= 255){
                VARCHAR.writeString(resultBuilder, element);
                count ++;
            }
        }
        return resultBuilder.build();
    }
}
