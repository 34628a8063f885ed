package cn.thinkingdata.presto.udf.scalar;

import cn.thinkingdata.presto.udf.AbstractUdfTest;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ta_extend_date, murmurhash_split_flow, the get_ta_* message fields, ta_roaring_distinct,
 * te_event_mark_attr, topjoy_month_valid_user and the test functions, run as SQL through the plugin.
 */
class OtherFunctionsTest extends AbstractUdfTest {
    private static final String EVENT = "TIMESTAMP '2024-03-10 10:00:00.000'";

    /**
     * The result as text: timestamps print as "2024-03-08 00:00:00.000".
     */
    private static String text(String sql) {
        return String.valueOf(value(sql));
    }

    private static String days(String... dates) {
        return Arrays.stream(dates).map(date -> date + " 00:00:00.000").toList().toString();
    }

    @Test
    void extendDateRanges() {
        assertEquals(days("2024-03-08", "2024-03-09", "2024-03-10"),
                text("SELECT ta_extend_date(" + EVENT + ", 'last_days', '0~2')"));
        assertEquals(days("2024-03-07", "2024-03-08", "2024-03-09"),
                text("SELECT ta_extend_date(" + EVENT + ", 'RECENT_DAYS', '1~3')"));
        // a week starting on Wednesday: Monday the 11th belongs to the week of Wednesday the 6th
        assertEquals(days("2024-03-06", "2024-03-07", "2024-03-08", "2024-03-09", "2024-03-10", "2024-03-11", "2024-03-12"),
                text("SELECT ta_extend_date(TIMESTAMP '2024-03-11 10:00:00.000', 'this_week', '3')"));
        List<?> february = (List<?>) value("SELECT ta_extend_date(TIMESTAMP '2024-02-10 10:00:00.000', 'this_month', '')");
        assertEquals(29, february.size());
        assertEquals("2024-02-29 00:00:00.000", february.get(28).toString());
        assertThrows(RuntimeException.class, () -> query("SELECT ta_extend_date(" + EVENT + ", 'bogus', '0~6')"));
        assertThrows(RuntimeException.class, () -> query("SELECT ta_extend_date(" + EVENT + ", 'last_days', '3~1')"));
    }

    @Test
    void extendDateWithBoundaryAndExtraTimestamps() {
        String bounds = ", TIMESTAMP '2024-03-06 00:00:00.000', TIMESTAMP '2024-03-08 00:00:00.000'";
        assertEquals(days("2024-03-06", "2024-03-07", "2024-03-08"),
                text("SELECT ta_extend_date(" + EVENT + ", 'last_days', '0~6'" + bounds + ")"));
        // extras outside the boundary but within the event's range come first; others are dropped
        assertEquals("[2024-03-05 08:00:00.000, 2024-03-06 00:00:00.000, 2024-03-07 00:00:00.000, 2024-03-08 00:00:00.000]",
                text("SELECT ta_extend_date(" + EVENT + ", 'last_days', '0~6'" + bounds + ", ARRAY[TIMESTAMP '2024-03-05 08:00:00.000', "
                        + "TIMESTAMP '2024-03-01 08:00:00.000', TIMESTAMP '2024-03-07 08:00:00.000'])"));
        // a range wholly outside the boundary keeps only the extras
        assertEquals("[2024-03-05 08:00:00.000]",
                text("SELECT ta_extend_date(" + EVENT + ", 'last_days', '0~6', TIMESTAMP '2024-04-06 00:00:00.000', "
                        + "TIMESTAMP '2024-04-08 00:00:00.000', ARRAY[TIMESTAMP '2024-03-05 08:00:00.000'])"));
    }

    @Test
    void splitFlow() {
        List<Object> row = rows("SELECT murmurhash_split_flow(12345, 'layer1', 'exp1', 100, 'a:50,b:50'), "
                + "murmurhash_split_flow(12345, 'layer1', 'exp1', 0, 'a:50,b:50'), murmurhash_split_flow(12345, 'layer1', 'exp1', 100, 'a:100')").get(0);
        assertTrue(List.of("a", "b").contains(row.get(0)));
        assertEquals("", row.get(1));
        assertEquals("a", row.get(2));
    }

    @Test
    void messageFields() {
        String message = "'{\"appid\":\"app1\",\"client_ip\":\"1.2.3.4\",\"receive_time\":\"2024-01-02 03:04:05\",\"source\":\"kafka\","
                + "\"data_object\":{\"automaticData\":\"auto\",\"data\":[{\"a\":1},\"x\"]}}'";
        assertEquals("[app1, 1.2.3.4, auto, [{\"a\":1}, x], 2024-01-02 03:04:05.000, kafka]",
                String.valueOf(rows("SELECT get_ta_appid(" + message + "), get_ta_client_ip(" + message + "), get_ta_automatic_data(" + message + "), "
                        + "get_ta_data_array(" + message + "), get_ta_receive_time(" + message + "), get_ta_source(" + message + ")").get(0)));
        assertEquals("[null, null, null, null, 1969-12-31 23:59:59.999]",
                String.valueOf(rows("SELECT get_ta_source('not json'), get_ta_appid('{}'), get_ta_automatic_data('{}'), get_ta_data_array('{}'), "
                        + "get_ta_receive_time('{}')").get(0)));
    }

    @Test
    void roaringDistinctCombinesPartialStates() {
        assertEquals(List.of(List.of(1, 3L), List.of(2, 1L)),
                rows("SELECT g, ta_roaring_distinct(x) FROM (SELECT * FROM (VALUES (1, BIGINT '1'), (1, 5000000000)) "
                        + "UNION ALL SELECT * FROM (VALUES (1, BIGINT '3'), (1, 5000000000), (2, 4))) t(g, x) GROUP BY g ORDER BY g"));
    }

    @Test
    void eventMarkAttr() {
        // each target event (type 1) takes the attribute of the latest earlier attribute event (type 2)
        assertEquals("[[buy, 2024-01-01 11:00:00.000, android], [buy, 2024-01-01 13:00:00.000, ios]]",
                text("SELECT te_event_mark_attr(id, tp, t, attr, '1:buy;2:login') FROM ("
                        + "SELECT * FROM (VALUES (BIGINT '2', BIGINT '2', TIMESTAMP '2024-01-01 10:00:00.000', 'android'), "
                        + "(BIGINT '1', BIGINT '1', TIMESTAMP '2024-01-01 09:00:00.000', 'x')) UNION ALL "
                        + "SELECT * FROM (VALUES (BIGINT '1', BIGINT '1', TIMESTAMP '2024-01-01 11:00:00.000', 'y'), "
                        + "(BIGINT '2', BIGINT '2', TIMESTAMP '2024-01-01 12:00:00.000', 'ios'), "
                        + "(BIGINT '1', BIGINT '1', TIMESTAMP '2024-01-01 13:00:00.000', 'z'))) t(id, tp, t, attr)"));
        // a NULL attribute is carried as NULL: the 12:00 pay takes the NULL of the 11:00 attribute event
        assertEquals("[[login, 2024-01-01 10:30:00.000, ch_a], [pay, 2024-01-01 12:00:00.000, null]]",
                text("SELECT te_event_mark_attr(id, ty, t, attr, '1:login;2:pay;3:set_channel') FROM (VALUES "
                        + "(3, 2, TIMESTAMP '2024-01-01 10:00:00.000', 'ch_a'), (1, 1, TIMESTAMP '2024-01-01 10:30:00.000', CAST(NULL AS varchar)), "
                        + "(3, 2, TIMESTAMP '2024-01-01 11:00:00.000', NULL), (2, 1, TIMESTAMP '2024-01-01 12:00:00.000', NULL)) t(id, ty, t, attr)"));
    }

    @Test
    void monthValidUser() {
        // January: five consecutive days make a new user (1); February: active again (2); March: lost (-1).
        // Months are floored at midnight UTC+8.
        assertEquals("{2023-12-31 16:00:00.000=1, 2024-01-31 16:00:00.000=2, 2024-02-29 16:00:00.000=-1}",
                text("SELECT topjoy_month_valid_user(ARRAY[TIMESTAMP '2024-01-01 00:00:00.000', TIMESTAMP '2024-01-02 00:00:00.000', "
                        + "TIMESTAMP '2024-01-03 00:00:00.000', TIMESTAMP '2024-01-04 00:00:00.000', TIMESTAMP '2024-01-05 00:00:00.000', "
                        + "TIMESTAMP '2024-02-10 00:00:00.000', TIMESTAMP '2024-04-10 00:00:00.000'])"));
    }

    @Test
    void testFunctions() {
        assertEquals("[2024-01-01 00:00:00.000, 2024-01-01 00:04:00.000]",
                text("SELECT server_time_array_delete(ARRAY[TIMESTAMP '2024-01-01 00:00:00.000', "
                        + "TIMESTAMP '2024-01-01 00:04:00.000', TIMESTAMP '2024-01-01 00:06:00.000'])"));
        assertEquals(List.of(), value("SELECT server_time_array_delete(CAST(ARRAY[] AS array(timestamp(3))))"));
        assertEquals(2L, value("SELECT test(MAP(ARRAY['a', 'b'], ARRAY[ARRAY[BIGINT '3', 1], ARRAY[BIGINT '2']]))"));
        assertEquals(Map.of(1704067200000000L, 0L, 1704153600000000L, 0L),
                value("SELECT test2(MAP(ARRAY['a'], ARRAY[1]), 1, TIMESTAMP '2024-01-01 00:00:00.000', TIMESTAMP '2024-01-02 00:00:00.000')"));
        assertTrue((Long) value("SELECT ta_test_sleep(1, 'second')") >= 1000);
        assertThrows(RuntimeException.class, () -> query("SELECT ta_test_sleep(1, 'fortnight')"));
    }
}
