package cn.thinkingdata.presto.udf.etl;

import cn.thinkingdata.presto.udf.AbstractUdfTest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.trino.spi.TrinoException;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static cn.thinkingdata.presto.udf.etl.DateUtil.DateType.DATE;
import static cn.thinkingdata.presto.udf.etl.DateUtil.DateType.DATETIME;
import static cn.thinkingdata.presto.udf.etl.DateUtil.DateType.NOT_DATE;
import static io.trino.spi.StandardErrorCode.INVALID_FUNCTION_ARGUMENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EtlFunctionsTest extends AbstractUdfTest {
    private static final String ROW = "'{\"uid\":\"u1\",\"ev\":\"buy\",\"price\":12.5,\"Tag\":\"x\",\"tag\":\"y\"}'";
    private static final String MAPPING = "MAP(ARRAY['#account_id','#event_name','#tag'], ARRAY['uid','ev','tag'])";
    private static final String M = "MAP(ARRAY['n','b','t','a','s'], ARRAY['1.5e1','FALSE','2024-02-29 23:59:59.5','[\"p\",1,null]','x'])";

    @Test
    void transformToTrack() {
        JSONObject track = JSON.parseObject((String) value("SELECT ta_transform_to_track(" + ROW + ", " + MAPPING + ")"));
        assertEquals("track", track.getString("#type"));
        assertEquals("u1", track.getString("#account_id"));
        assertEquals("buy", track.getString("#event_name"));
        assertEquals("y", track.getString("#tag"));
        assertEquals(JSON.parseObject("{\"price\":12.5,\"Tag\":\"x\"}"), track.getJSONObject("properties"));
        for (String content : new String[] {"{x", ""}) {
            TrinoException e = assertThrows(TrinoException.class, () -> value("SELECT ta_transform_to_track('" + content + "', " + MAPPING + ")"));
            assertEquals(INVALID_FUNCTION_ARGUMENT.toErrorCode(), e.getErrorCode());
        }
    }

    @Test
    void transformToUserSet() {
        JSONObject user = JSON.parseObject((String) value("SELECT ta_transform_to_user_set(" + ROW + ", MAP(ARRAY['#account_id','#distinct_id'], ARRAY['uid','none']))"));
        assertEquals(JSON.parseObject("{\"#type\":\"user_set\",\"#account_id\":\"u1\","
                + "\"properties\":{\"ev\":\"buy\",\"price\":12.5,\"Tag\":\"x\",\"tag\":\"y\"}}"), user);
    }

    @Test
    void extractTrackPropertiesReversesTheTransform() {
        // keys are lower-cased: the top-level "#tag" and the nested "Tag" both stay, "tag" moved out
        Map<?, ?> map = (Map<?, ?>) value("SELECT ta_extract_track_properties(ta_transform_to_track(" + ROW + ", " + MAPPING + "))");
        assertEquals(Map.of("#type", "track", "#account_id", "u1", "#event_name", "buy", "#tag", "y", "price", "12.5", "tag", "x"), map);
        // keys differing only in case collapse to one entry, the top-level value winning
        assertEquals(Arrays.asList(Map.of("#type", "track", "#event_name", "buy", "tag", "x"), 3L), rows("SELECT m, cardinality(m) FROM (SELECT ta_extract_track_properties("
                + "'{\"#type\":\"track\",\"#Event_Name\":\"buy\",\"properties\":{\"#event_name\":\"in\",\"Tag\":\"x\",\"tag\":\"x\"}}') m)").get(0));
        TrinoException e = assertThrows(TrinoException.class, () -> value("SELECT ta_extract_track_properties('')"));
        assertEquals(INVALID_FUNCTION_ARGUMENT.toErrorCode(), e.getErrorCode());
    }

    @Test
    void mapGetVarchar() {
        assertEquals(Arrays.asList("x", null), rows("SELECT ta_map_get_varchar(" + M + ", 's'), ta_map_get_varchar(" + M + ", 'z')").get(0));
    }

    @Test
    void mapGetDouble() {
        assertEquals(Arrays.asList(15.0, null, null), rows("SELECT ta_map_get_double(" + M + ", 'n'), ta_map_get_double(" + M + ", 'z'), ta_map_get_double(" + M + ", 's')").get(0));
    }

    @Test
    void mapGetBoolean() {
        assertEquals(Arrays.asList(false, null, null), rows("SELECT ta_map_get_boolean(" + M + ", 'b'), ta_map_get_boolean(" + M + ", 'z'), ta_map_get_boolean(" + M + ", 'n')").get(0));
    }

    @Test
    void mapGetTimestamp() {
        assertEquals(Arrays.asList("2024-02-29 23:59:59.500", null),
                rows("SELECT CAST(ta_map_get_timestamp(" + M + ", 't') AS varchar), ta_map_get_timestamp(" + M + ", 'z')").get(0));
        RuntimeException e = assertThrows(RuntimeException.class, () -> value("SELECT ta_map_get_timestamp(" + M + ", 's')"));
        assertTrue(e.getMessage().contains("Unsupported format for date time: x"), e.getMessage());
    }

    @Test
    void mapGetArrayVarchar() {
        // null elements are dropped, other JSON values become their text
        assertEquals(Arrays.asList(List.of("p", "1"), null), rows("SELECT ta_map_get_array_varchar(" + M + ", 'a'), ta_map_get_array_varchar(" + M + ", 'z')").get(0));
        // texts over 255 chars are skipped and do not count toward the cap of 500
        assertEquals(Arrays.asList(500L, List.of("v")), rows("SELECT cardinality(a), array_distinct(a) FROM (SELECT ta_map_get_array_varchar(MAP(ARRAY['k'],"
                + " ARRAY['[\"' || rpad('x', 256, 'x') || '\",' || array_join(repeat('\"v\"', 501), ',') || ']']), 'k') a)").get(0));
        assertThrows(RuntimeException.class, () -> value("SELECT ta_map_get_array_varchar(" + M + ", 's')"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> value("SELECT ta_map_get_array_varchar(MAP(ARRAY['e'], ARRAY['']), 'e')"));
        assertTrue(e.getMessage().contains("not a JSON array"), e.getMessage());
    }

    @Test
    void collectMetaCombinesPartialStates() {
        // two VALUES lists under UNION ALL: partial states of group 1 pass the serializer and are combined
        List<List<Object>> rows = rows("SELECT g, ta_collect_meta(c, ARRAY['skip'], ARRAY['level']) FROM ("
                + "SELECT * FROM (VALUES"
                + " (1, '{\"#type\":\"track\",\"#event_name\":\"buy\",\"properties\":{\"Price\":1,\"Skip\":5,\"#event_time\":\"2024-01-01 00:00:00\","
                + "\"obj\":{\"a\":1,\"b\":{\"c\":1},\"bad key\":2},\"items\":[{\"n\":\"x\"},3,{\"n\":2}]}}'),"
                + " (1, '{\"#type\":\"user_set\",\"properties\":{\"age\":30,\"vip\":true,\"since\":\"2024-01-01 10:00:00\",\"day\":\"2024-01-01\",\"level\":3,\"skip\":1}}'))"
                + " UNION ALL SELECT * FROM (VALUES"
                + " (1, '{\"#type\":\"track_update\",\"#event_name\":\"buy\",\"properties\":{\"price\":\"high\",\"tags\":[\"a\"],\"none\":null}}'),"
                + " (1, '{\"#type\":\"track\",\"#event_name\":\"bad name\",\"properties\":{\"lost\":1}}'),"
                + " (2, '{\"#type\":\"user_del\",\"properties\":{\"x\":1}}'), (2, 'not json'), (2, ''))) t(g, c) GROUP BY g ORDER BY g");
        assertNull(rows.get(1).get(1));
        JSONObject meta = JSON.parseObject((String) rows.get(0).get(1));
        assertEquals(Map.of("price", "string", "obj", "row", "obj.a", "number", "obj.b", "string",
                "items", "array_row", "items.n", "string", "tags", "array_string"), types(meta.getJSONArray("event_properties")));
        assertEquals(Map.of("age", "number", "vip", "bool", "since", "datetime", "day", "string", "skip", "number"),
                types(meta.getJSONArray("user_properties")));
        assertEquals(Map.of("buy", Set.of("price", "obj", "obj.a", "obj.b", "items", "items.n")), bindings(meta.getJSONArray("event_property_bindings")));
        assertEquals(Map.of("buy", Set.of("price", "tags")), bindings(meta.getJSONArray("update_event_property_bindings")));
    }

    @Test
    void dateTypeFollowsTheParsedForms() {
        assertEquals(DATE, DateUtil.getDateType("2024-02-29"));
        for (String s : new String[] {"2024-02-29 23:59:59", "2024-02-29 23:59:59.5", "2024-02-29 23:59:59.12", "2024-02-29 23:59:59.123"}) {
            assertEquals(DATETIME, DateUtil.getDateType(s), s);
        }
        for (String s : new String[] {"2023-02-29", "2024-02-29 23:59:59.", "2024-02-29T23:59:59", "2024-02-29 23:59:59.1234", "abc"}) {
            assertEquals(NOT_DATE, DateUtil.getDateType(s), s);
        }
    }

    @Test
    void castToDoubleTakesDecimalTextOnly() {
        assertEquals(-0.25, TypeUtil.castToDouble("-25e-2"));
        for (String s : new String[] {"NaN", "Infinity", "1d", " 1", ""}) {
            assertNull(TypeUtil.castToDouble(s), s);
        }
    }

    private static Map<String, String> types(JSONArray properties) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < properties.size(); i++) {
            map.put(properties.getJSONObject(i).getString("name"), properties.getJSONObject(i).getString("data_type"));
        }
        return map;
    }

    private static Map<String, Set<String>> bindings(JSONArray list) {
        Map<String, Set<String>> map = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            map.put(list.getJSONObject(i).getString("event"), new HashSet<>(list.getJSONObject(i).getJSONArray("properties").toJavaList(String.class)));
        }
        return map;
    }
}
