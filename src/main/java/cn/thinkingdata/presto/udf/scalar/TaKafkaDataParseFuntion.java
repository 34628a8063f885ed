/*
 * Extracts fields from a JSON message held in a varchar and exposes each one as a Trino scalar
 * function. It reads appid, client_ip and source from the top level, reads automaticData and the
 * data array from the nested data_object, and reads receive_time as a timestamp(3). Every function
 * parses the whole string with fastjson on its own, so no parsed state is shared between calls.
 * Each function catches any exception and turns it into a NULL result, or -1 for the timestamp.
 * The array function passes its strings to arrayToBlock, which writes them into a varchar block.
 */
package cn.thinkingdata.presto.udf.scalar;

import cn.thinkingdata.presto.udf.util.DateTimes;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.Description;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlNullable;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.VarcharType;

import java.sql.Timestamp;

public class TaKafkaDataParseFuntion {
    private static final String APPID_KEY = "appid";
    private static final String CLIENT_IP_KEY = "client_ip";
    private static final String AUTOMATIC_DATA_KEY = "automaticData";
    private static final String DATA_OBJECT_KEY = "data_object";
    private static final String DATA_ARRAY_KEY = "data";
    private static final String RECEIVE_TIME_KEY = "receive_time";
    private static final String SOURCE_KEY = "source";

    private TaKafkaDataParseFuntion() {
    }

    /**
     * Any failure is reported as SQL NULL instead of failing the query, whether the JSON is
     * malformed or an exception is thrown while reading the appid.
     */
    @Description("parse ta data appid")
    @SqlNullable
    @ScalarFunction("get_ta_appid")
    @SqlType(StandardTypes.VARCHAR)
    public static Slice getTaKafkaAppid(@SqlType(StandardTypes.VARCHAR) Slice dataSlice) {
        try{
            JSONObject jsonObj = JSON.parseObject(dataSlice.toStringUtf8());
            return Slices.utf8Slice(jsonObj.getString(APPID_KEY));
        }catch (Exception e){
            return null;
        }
    }

    @Description("parse ta data client_ip")
    @SqlNullable
    @ScalarFunction("get_ta_client_ip")
    @SqlType(StandardTypes.VARCHAR)
    public static Slice getTaKafkaClientIp(@SqlType(StandardTypes.VARCHAR) Slice dataSlice) {
        try{
            JSONObject jsonObj = JSON.parseObject(dataSlice.toStringUtf8());
            return Slices.utf8Slice(jsonObj.getString(CLIENT_IP_KEY));
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Reads data_object.automaticData. When data_object is absent, getJSONObject yields null and
     * the chained call throws, which the catch turns into NULL. When the object is present but
     * lacks the key, the explicit null check handles it.
     */
    @Description("parse ta data automaticData")
    @SqlNullable
    @ScalarFunction("get_ta_automatic_data")
    @SqlType(StandardTypes.VARCHAR)
    public static Slice getTaKafkaAutomaticData(@SqlType(StandardTypes.VARCHAR) Slice dataSlice) {
        try{
            JSONObject jsonObj = JSON.parseObject(dataSlice.toStringUtf8());
            String res = jsonObj.getJSONObject(DATA_OBJECT_KEY).getString(AUTOMATIC_DATA_KEY);
            if(res == null){
                return null;
            }
            return Slices.utf8Slice(res);
        }catch (Exception e){
            return null;
        }
    }

    @Description("parse ta data data_array")
    @SqlNullable
    @ScalarFunction("get_ta_data_array")
    @SqlType("array(varchar)")
    public static Block getTaKafkaDataArray(@SqlType(StandardTypes.VARCHAR) Slice dataSlice) {
        try{
            JSONObject jsonObj = JSON.parseObject(dataSlice.toStringUtf8());
            JSONArray jsonArray = jsonObj.getJSONObject(DATA_OBJECT_KEY).getJSONArray(DATA_ARRAY_KEY);
            if(jsonArray == null){
                return null;
            }
            // Each element becomes its toString text, so nested objects and arrays arrive as JSON
            // strings. A null element makes Object::toString throw, and the whole result becomes
            // NULL rather than an array with a gap.
            return arrayToBlock(jsonArray.stream().map(Object::toString).toArray(String[]::new));
        }catch (Exception e){
            return null;
        }
    }

    /**
     * The function is not marked nullable and returns a primitive long, so a missing or unparsable
     * receive_time comes back as -1 instead of NULL.
     */
    @Description("parse ta data receive_time")
    @ScalarFunction("get_ta_receive_time")
    @SqlType("timestamp(3)")
    public static long getTaKafkaReceiveTime(@SqlType(StandardTypes.VARCHAR) Slice dataSlice) {
        try{
            JSONObject jsonObj = JSON.parseObject(dataSlice.toStringUtf8());
            Timestamp tm = jsonObj.getTimestamp(RECEIVE_TIME_KEY);
            if(tm == null){
                return -1;
            }
            // Timestamp.getTime gives epoch milliseconds, which DateTimes.millisToMicros converts
            // to the microsecond encoding that timestamp(3) values use.
            return DateTimes.millisToMicros(tm.getTime());
        }catch (Exception e){
            return -1;
        }
    }

    @Description("parse ta data source")
    @SqlNullable
    @ScalarFunction("get_ta_source")
    @SqlType(StandardTypes.VARCHAR)
    public static Slice getTaKafkaSource(@SqlType(StandardTypes.VARCHAR) Slice dataSlice) {
        try{
            JSONObject jsonObj = JSON.parseObject(dataSlice.toStringUtf8());
            String source = jsonObj.getString(SOURCE_KEY);
            if(source == null){
                return null;
            }
            return Slices.utf8Slice(source);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * The expected-entry and bytes-per-entry arguments only size the builder up front, and it
     * grows for longer arrays. Elements keep the order of strArray.
     */
    private static Block arrayToBlock(String[] strArray) {
        BlockBuilder arrayBlockBuilder = VarcharType.VARCHAR.createBlockBuilder(null, 4, 6);
        for (String str : strArray) {
            VarcharType.VARCHAR.writeString(arrayBlockBuilder, str);
        }
        return arrayBlockBuilder.build();
    }
}
