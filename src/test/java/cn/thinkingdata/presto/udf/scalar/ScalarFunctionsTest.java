package cn.thinkingdata.presto.udf.scalar;

import cn.thinkingdata.presto.udf.AbstractUdfTest;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ta_date_trunc, ta_set_scale, ta_pinyin, ta_distribute, ta_batch_import_check and
 * is_retention_sequence_user through SQL.
 */
class ScalarFunctionsTest extends AbstractUdfTest {
    private static final String TS = "TIMESTAMP '2024-01-03 10:07:30.123'";

    private static void assertInvalidUnit(String sql) {
        Exception e = assertThrows(RuntimeException.class, () -> query(sql));
        assertTrue(e.getMessage().contains("is not a valid Timestamp field"), e.getMessage());
    }

    @Test
    void dateTrunc() {
        assertEquals("[[2024-01-03 10:05:00.000, 2024-01-03 10:00:00.000, 2024-01-01 00:00:00.000]]",
                rows("SELECT CAST(ta_date_trunc('five_minutes', " + TS + ") AS varchar), CAST(ta_date_trunc('TEN_MINUTES', " + TS
                        + ") AS varchar), CAST(ta_date_trunc('week', " + TS + ") AS varchar)").toString());
        assertInvalidUnit("SELECT ta_date_trunc('fortnight', " + TS + ")");
    }

    @Test
    void setScaleAndPinyin() {
        // the city dictionary reads 重庆 as CHONGQING, not ZHONGQING
        assertEquals("[[2.35, -2.0, CHONGQING, aCHANGSHAb]]",
                rows("SELECT ta_set_scale(2.345, 2), ta_set_scale(-1.5e0, 0), ta_pinyin('重庆'), ta_pinyin('a长沙b')").toString());
    }

    @Test
    void distribute() {
        assertEquals("[[0, 1, 2, 0]]", rows("SELECT ta_distribute(5, ARRAY[10e0, 20e0]), ta_distribute(10, ARRAY[10e0, 20e0]), "
                + "ta_distribute(25, ARRAY[10e0, 20e0]), ta_distribute(15, ARRAY[])").toString());
    }

    @Test
    void batchImportCheck() {
        assertNull(value("SELECT ta_batch_import_check('{\"#type\":\"track\",\"#event_name\":\"login\",\"properties\":{\"level\":3}}')"));
        // user types need no event name
        assertNull(value("SELECT ta_batch_import_check('{\"#type\":\"user_set\",\"properties\":{\"vip\":true}}')"));
        assertEquals("[[invalid #type: trak, invalid #event_name: log in, invalid property name: a-b, invalid json]]",
                rows("SELECT ta_batch_import_check('{\"#type\":\"trak\",\"#event_name\":\"login\"}'), "
                        + "ta_batch_import_check('{\"#type\":\"track_update\",\"#event_name\":\"log in\"}'), "
                        + "ta_batch_import_check('{\"#type\":\"user_add\",\"properties\":{\"a-b\":1}}'), "
                        + "ta_batch_import_check('{\"#type\":')").toString());
        // row by row: properties that is not an object gives a reason instead of failing the query
        assertEquals("[[1, null], [2, invalid #type: event], [3, invalid properties], [4, invalid properties]]",
                rows("SELECT id, ta_batch_import_check(r) FROM (VALUES (1, '{\"#type\":\"track\",\"#event_name\":\"login\",\"properties\":{\"level\":3}}'), "
                        + "(2, '{\"#type\":\"event\",\"#event_name\":\"login\"}'), "
                        + "(3, '{\"#type\":\"track\",\"#event_name\":\"login\",\"properties\":[1]}'), "
                        + "(4, '{\"#type\":\"user_set\",\"properties\":\"level=3\"}')) t(id, r) ORDER BY id").toString());
    }

    @Test
    void retentionSequenceUser() {
        // init on Jan 1st: active on the 2nd (late) and the 3rd (early) passes; a gap on the 2nd fails
        assertEquals("[[true, false, true]]", rows("SELECT "
                + "is_retention_sequence_user(ARRAY[TIMESTAMP '2024-01-02 23:00:00.000', TIMESTAMP '2024-01-03 01:00:00.000'], "
                + "TIMESTAMP '2024-01-01 12:00:00.000', 2, 'day'), "
                + "is_retention_sequence_user(ARRAY[TIMESTAMP '2024-01-03 01:00:00.000'], TIMESTAMP '2024-01-01 12:00:00.000', 2, 'DAY'), "
                + "is_retention_sequence_user(ARRAY[TIMESTAMP '2024-01-08 00:00:00.000'], TIMESTAMP '2024-01-07 12:00:00.000', 1, 'week')").toString());
        assertInvalidUnit("SELECT is_retention_sequence_user(ARRAY[" + TS + "], " + TS + ", 1, 'days')");
    }
}
