package cn.thinkingdata.presto.udf.scalar.batch.importer;

import cn.thinkingdata.presto.udf.etl.StringUtil;
import cn.thinkingdata.presto.udf.etl.TaConstants;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.function.Description;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlNullable;
import io.trino.spi.function.SqlType;

public class BatchImporterFunction
{
    private BatchImporterFunction()
    {
    }

    /**
     * Null when the batch importer accepts the record, else why it does not.
     */
    @Description("returns null for a record the batch importer accepts, else the reason")
    @ScalarFunction("ta_batch_import_check")
    @SqlNullable
    @SqlType("varchar")
    public static Slice check(@SqlType("varchar") Slice record)
    {
        String reason = checkRecord(record.toStringUtf8());
        return reason == null ? null : Slices.utf8Slice(reason);
    }

    private static String checkRecord(String record)
    {
        JSONObject json;
        try {
            json = JSON.parseObject(record);
        }
        catch (Exception e) {
            return "invalid json";
        }
        if (json == null) {
            return "invalid json";
        }
        String type = json.getString(TaConstants.TYPE);
        if (!TaConstants.TYPE_SET.contains(type)) {
            return "invalid " + TaConstants.TYPE + ": " + type;
        }
        if (TaConstants.TRACK_TYPE_SET.contains(type)) {
            String eventName = json.getString(TaConstants.EVENT_NAME);
            if (!StringUtil.isEventNameValid(eventName)) {
                return "invalid " + TaConstants.EVENT_NAME + ": " + eventName;
            }
        }
        Object value = json.get("properties");
        if (value != null && !(value instanceof JSONObject)) {
            return "invalid properties";
        }
        JSONObject properties = (JSONObject) value;
        if (properties != null) {
            for (String key : properties.keySet()) {
                if (!StringUtil.isPropertyValid(key)) {
                    return "invalid property name: " + key;
                }
            }
        }
        return null;
    }
}
