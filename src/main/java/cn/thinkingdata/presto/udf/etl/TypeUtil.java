package cn.thinkingdata.presto.udf.etl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Casts property values, as text or as parsed JSON, to the types of {@link TaType}.
 */
public abstract class TypeUtil
{
    /**
     * The decimal number the text holds, or null when it holds none.
     */
    public static Double castToDouble(String value)
    {
        try {
            return new BigDecimal(value).doubleValue();
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * "true" or "false" in any case; null for any other text.
     */
    public static Boolean castToBoolean(String value)
    {
        if ("true".equalsIgnoreCase(value)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(value)) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * Parses a date or date time text in the default zone; throws IllegalArgumentException for
     * any other text.
     */
    public static Date castToTimestamp(String value)
    {
        return JodaDateUtil.parserDate(value);
    }

    /**
     * The elements of a JSON array text as strings (null elements stay null); throws a
     * JSONException for text that is not a JSON array, the empty text included.
     */
    public static List<String> castToListString(String value)
    {
        List<String> list = JSON.parseArray(value, String.class);
        if (list == null) {
            throw new JSONException("not a JSON array: " + value);
        }
        return list;
    }

    /**
     * A JSON object or map as a JSONObject; null for any other value.
     */
    public static JSONObject castToRow(Object value)
    {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            return new JSONObject((Map<String, Object>) value);
        }
        return null;
    }

    /**
     * The map elements of a list as JSONObjects, other elements skipped; null when the value is
     * not a list.
     */
    public static List<JSONObject> castToListRow(Object value)
    {
        if (!(value instanceof List)) {
            return null;
        }
        List<JSONObject> rows = new ArrayList<>();
        for (Object element : (List<?>) value) {
            JSONObject row = castToRow(element);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }
}
