package cn.thinkingdata.presto.udf.interval;

import cn.thinkingdata.presto.udf.AbstractUdfTest;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * u1: an initial event paired with the first later target (5 s); an event both initial and target
 * (z), an initial (y) and a target at the same time, the initial ones paired with the target 3 s
 * later, not at that time; a last initial with no later target. u2: one event both initial and
 * target. The events of u1 come from both sides of a UNION ALL, so partial states are combined.
 */
class IntervalFunctionsTest extends AbstractUdfTest {
    private static final String EVENTS = "(SELECT * FROM (VALUES "
            + "('u1', TIMESTAMP '2024-01-01 10:00:07.000', true, true, 'z'), "
            + "('u1', TIMESTAMP '2024-01-01 10:00:00.000', true, false, 'x'), "
            + "('u1', TIMESTAMP '2024-01-01 10:00:20.000', true, false, 'x'), "
            + "('u2', TIMESTAMP '2024-01-01 10:00:00.000', true, true, 'x')) a(u, t, i, g, grp) "
            + "UNION ALL SELECT * FROM (VALUES "
            + "('u1', TIMESTAMP '2024-01-01 10:00:10.000', false, true, 'x'), "
            + "('u1', TIMESTAMP '2024-01-01 10:00:07.000', true, false, 'y'), "
            + "('u1', TIMESTAMP '2024-01-01 10:00:07.000', false, true, 'x'), "
            + "('u1', TIMESTAMP '2024-01-01 10:00:05.000', false, true, 'x')) b(u, t, i, g, grp))";

    private static final String GROUPED = "{x=[5000], y=[3000], z=[3000]}";

    @SuppressWarnings("unchecked")
    private static String sorted(Object map) {
        return new TreeMap<>((Map<String, ?>) map).toString();
    }

    @Test
    void intervalAggGivesIntervalsInInitialEventOrder() {
        List<List<Object>> rows = rows("SELECT u, interval_agg(t, i, g) FROM " + EVENTS + " GROUP BY u ORDER BY u");
        assertEquals(List.of(List.of("u1", List.of(5000L, 3000L, 3000L)), List.of("u2", List.of())), rows);
        assertNull(value("SELECT interval_agg(t, i, g) FROM " + EVENTS + " WHERE u = 'u3'"));
    }

    @Test
    void intervalAggGroupedGivesIntervalsByGroupOfInitialEvent() {
        List<List<Object>> rows = rows("SELECT interval_agg_grouped(t, i, g, grp) FROM " + EVENTS + " GROUP BY u ORDER BY u");
        assertEquals(GROUPED, sorted(rows.get(0).get(0)));
        assertEquals(Map.of(), rows.get(1).get(0));
    }

    @Test
    void intervalGroupedOverArrayAggGivesWhatTheAggregationGives() {
        List<List<Object>> rows = rows("SELECT interval_grouped(array_agg(row(t, i, g, grp))), "
                + "interval_grouped(array_agg(row(t, i, g, grp))) = interval_agg_grouped(t, i, g, grp) "
                + "FROM " + EVENTS + " GROUP BY u ORDER BY u");
        assertEquals(GROUPED, sorted(rows.get(0).get(0)));
        assertEquals(List.of(Map.of(), true), rows.get(1));
        assertEquals(true, rows.get(0).get(1));
    }
}
