package cn.thinkingdata.presto.udf.collect;

import cn.thinkingdata.presto.udf.AbstractUdfTest;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Each collect aggregation grouped over a UNION ALL, so partial states are serialized and
 * combined, then decoded back.
 */
class DateCollectFunctionsTest extends AbstractUdfTest {
    private static final String EVENTS = "(SELECT * FROM (VALUES "
            + "(1, TIMESTAMP '2024-01-03 00:00:00.000', 3e0), (1, TIMESTAMP '2024-01-01 00:00:00.000', 1e0), "
            + "(2, TIMESTAMP '2024-01-05 00:00:00.000', 5e0)) a(k, t, v) "
            + "UNION ALL SELECT * FROM (VALUES "
            + "(1, TIMESTAMP '2024-01-02 00:00:00.000', 2e0), (1, TIMESTAMP '2024-01-03 00:00:00.000', 3e0)) b(k, t, v))";

    private static List<Object> perKey(String aggregate) {
        return rows("SELECT " + aggregate + " FROM " + EVENTS + " GROUP BY k ORDER BY k").stream()
                .map(row -> row.get(0)).toList();
    }

    @Test
    void dateCollectGivesSortedDistinctDates() {
        assertEquals("[[2024-01-01 00:00:00.000, 2024-01-02 00:00:00.000, 2024-01-03 00:00:00.000], "
                        + "[2024-01-05 00:00:00.000]]",
                perKey("ta_decode_date_collect(ta_date_collect(t))").toString());
        assertNull(value("SELECT ta_date_collect(t) FROM " + EVENTS + " WHERE k > 2"));
    }

    @Test
    void dateValueCollectGivesMap() {
        // map_entries keeps the entry order, which is by time; the repeated row stays, as the
        // decoder writes duplicate dates as duplicate keys
        assertEquals("[[[2024-01-01 00:00:00.000, 1.0], [2024-01-02 00:00:00.000, 2.0], "
                        + "[2024-01-03 00:00:00.000, 3.0], [2024-01-03 00:00:00.000, 3.0]], "
                        + "[[2024-01-05 00:00:00.000, 5.0]]]",
                perKey("map_entries(ta_decode_date_value_collect(ta_date_value_collect(t, v)))").toString());
        assertNull(value("SELECT ta_date_value_collect(t, v) FROM " + EVENTS + " WHERE k > 2"));
    }

    @Test
    void dateValueArrayCollectGivesMapOfArrays() {
        assertEquals("[[2024-01-05 00:00:00.000, [5.0, -5.0]]]",
                perKey("map_entries(ta_decode_date_value_array_collect(ta_date_value_array_collect(t, array[v, -v]), 2))").get(1).toString());
    }
}
