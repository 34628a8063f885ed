package cn.thinkingdata.presto.udf.funnel;

import cn.thinkingdata.presto.udf.AbstractUdfTest;

import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Funnel jobs over four users, their events split over two VALUES lists so that the aggregations
 * run as PARTIAL + FINAL. a: steps 1, 2, 3 at 10:00, 10:05, 10:20; b: steps 1, 3 (no 2); c: step 2
 * only; d: step 1 at 23:50, step 2 at 00:10 the next day, step 1 again at 09:00 that day.
 */
class FunnelFunctionsTest extends AbstractUdfTest {
    private static final String D1 = "TIMESTAMP '2024-01-01 00:00:00.000'";
    private static final String D2 = "TIMESTAMP '2024-01-02 00:00:00.000'";
    private static final String EVENTS = "WITH e(uid, ts, step) AS ("
            + "SELECT * FROM (VALUES ('a', " + ts("10:00") + ", 1), ('b', " + ts("10:00") + ", 1), ('d', " + ts("23:50") + ", 1)) "
            + "UNION ALL SELECT * FROM (VALUES ('a', " + ts("10:05") + ", 2), ('a', " + ts("10:20") + ", 3), ('b', " + ts("10:10") + ", 3), "
            + "('c', " + ts("11:00") + ", 2), ('d', " + D2 + " + INTERVAL '10' MINUTE, 2), ('d', " + D2 + " + INTERVAL '9' HOUR, 1))), "
            + "m AS (SELECT uid, map_agg(step, times) steps FROM (SELECT uid, step, array_agg(ts) times FROM e GROUP BY uid, step) GROUP BY uid), "
            + "p AS (SELECT uid, funnel_packed_time_collect(ts, bitwise_left_shift(BIGINT '1', step - 1)) packed FROM e GROUP BY uid) ";
    private static final String HALF_HOUR = "1800000";
    private static final String TEN_MINUTES = "600000";

    private static String ts(String hourMinute) {
        return "TIMESTAMP '2024-01-01 " + hourMinute + ":00.000'";
    }

    /**
     * The day-of-month keyed form of a map(timestamp(3), V) expression.
     */
    private static String byDay(String map) {
        return "transform_keys(" + map + ", (k, v) -> day(k))";
    }

    @Test
    void maxStepAgreesWithTheOldNames() {
        String sql = EVENTS + "SELECT uid, funnel_max_step(steps, %1$s), funnel_max_step0(steps, %1$s), "
                + byDay("funnel_max_step_date(steps, %1$s, " + D1 + ", " + D2 + ")") + ", "
                + byDay("funnel_max_step_date0(steps, %1$s, " + D1 + ", " + D2 + ")") + " FROM m ORDER BY uid";
        assertEquals(List.of(
                List.of("a", 3L, 3L, Map.of(1L, 3L, 2L, 0L), Map.of(1L, 3L, 2L, 0L)),
                List.of("b", 1L, 1L, Map.of(1L, 1L, 2L, 0L), Map.of(1L, 1L, 2L, 0L)),
                List.of("c", 0L, 0L, Map.of(1L, 0L, 2L, 0L), Map.of(1L, 0L, 2L, 0L)),
                List.of("d", 2L, 2L, Map.of(1L, 2L, 2L, 1L), Map.of(1L, 2L, 2L, 1L))),
                rows(String.format(sql, HALF_HOUR)));
        assertEquals(List.of(List.of("a", 2L, 2L), List.of("d", 1L, 1L)), rows(String.format(EVENTS
                + "SELECT uid, funnel_max_step(steps, %1$s), funnel_max_step0(steps, %1$s) FROM m WHERE uid IN ('a', 'd') ORDER BY uid", TEN_MINUTES)));
    }

    @Test
    void packedTimesGiveTheMapFormMaxSteps() {
        long b = LocalDateTime.parse("2024-01-01T10:00").toEpochSecond(ZoneOffset.UTC) * 1_000_000 * 256;
        assertEquals(List.of(b + 1, b + 600_000_000L * 256 + 3), value(EVENTS + "SELECT packed FROM p WHERE uid = 'b'"));
        for (String gap : List.of(HALF_HOUR, TEN_MINUTES)) {
            String sql = EVENTS + "SELECT uid, funnel_max_step_packed(packed, %1$s) = funnel_max_step(steps, %1$s), "
                    + "funnel_max_step_date_packed(packed, %1$s, " + D1 + ", " + D2 + ") = funnel_max_step_date(steps, %1$s, " + D1 + ", " + D2 + ") "
                    + "FROM m JOIN p USING (uid) ORDER BY uid";
            assertEquals(List.of(List.of("a", true, true), List.of("b", true, true), List.of("c", true, true), List.of("d", true, true)),
                    rows(String.format(sql, gap)), gap);
        }
    }

    @Test
    void packedTimesCollect2CarriesStepsAbove64() {
        // Steps 1..66 one second apart; bitset 2 flags steps 65 and 66, bit 63 of bitset 1 step 64.
        String sql = "WITH e AS (SELECT CAST(s AS integer) step, " + ts("10:00") + " + s * INTERVAL '1' SECOND ts "
                + "FROM UNNEST(sequence(1, 66)) t(s) WHERE s <> %d) "
                + "SELECT funnel_max_step(map_agg(step, ARRAY[ts]), 600000), funnel_max_step_packed(funnel_packed_time_collect2(ts, "
                + "IF(step <= 64, bitwise_left_shift(BIGINT '1', step - 1), 0), IF(step > 64, bitwise_left_shift(BIGINT '1', step - 65), 0)), 600000) FROM e";
        assertEquals(List.of(List.of(66L, 66L)), rows(String.format(sql, 0)));
        assertEquals(List.of(List.of(64L, 64L)), rows(String.format(sql, 65)));
    }

    @Test
    void totalMaxStep2CountsUsersPerStep() {
        // Users a, b and c, d come from two partial aggregations that the final one combines.
        String sql = EVENTS + ", s AS (SELECT uid, funnel_max_step(steps, 1800000) max_step FROM m) "
                + "SELECT funnel_total_max_step2(max_step, 3) FROM (SELECT max_step FROM s WHERE uid < 'c' UNION ALL SELECT max_step FROM s WHERE uid >= 'c')";
        assertEquals(List.of(3L, 2L, 1L), value(sql));
        assertEquals(List.of(Arrays.asList(null, null)), rows(
                "SELECT funnel_total_max_step2(s, 3), funnel_date_max_step2(MAP(ARRAY[" + D1 + "], ARRAY[s]), 3) FROM (VALUES BIGINT '1') t(s) WHERE s > 1"));
    }

    @Test
    void dateMaxStep2CountsUsersPerStepAndDate() {
        String sql = EVENTS + ", s AS (SELECT uid, funnel_max_step_date(steps, 3600000, " + D1 + ", " + D2 + ") steps FROM m) "
                + "SELECT " + byDay("funnel_date_max_step2(steps, 3)")
                + " FROM (SELECT steps FROM s WHERE uid < 'c' UNION ALL SELECT steps FROM s WHERE uid >= 'c')";
        assertEquals(Map.of(1L, List.of(3L, 2L, 1L), 2L, List.of(1L, 0L, 0L)), value(sql));
    }

    @Test
    void sameDayWindowAndInvalidWindow() {
        // -1 ends the window at the end of the start's day: d's step 2 after midnight no longer counts.
        assertEquals(List.of(List.of("a", 3L, 3L, Map.of(1L, 3L, 2L, 0L)), List.of("d", 1L, 1L, Map.of(1L, 1L, 2L, 1L))), rows(EVENTS
                + "SELECT uid, funnel_max_step(steps, -1), funnel_max_step_packed(packed, -1), "
                + byDay("funnel_max_step_date_packed(packed, -1, " + D1 + ", " + D2 + ")")
                + " FROM m JOIN p USING (uid) WHERE uid IN ('a', 'd') ORDER BY uid"));
        for (String call : List.of("funnel_max_step(steps, 0)", "funnel_max_step_packed(packed, -2)")) {
            RuntimeException e = assertThrows(RuntimeException.class, () -> query(EVENTS + "SELECT " + call + " FROM m JOIN p USING (uid)"));
            assertTrue(e.getMessage().matches("window gap: -?\\d is not a valid number"), e.getMessage());
        }
    }

    /**
     * Each case is a step map, a window in milliseconds and the max step it must give.
     */
    @Test
    void maxStepRules() {
        String sql = "SELECT n, funnel_max_step(m, g) FROM (VALUES "
                // a later start of step 1 can still reach all steps
                + "(1, MAP(ARRAY[1, 2, 3], ARRAY[ARRAY[" + ts("10:00") + ", " + ts("10:40") + "], ARRAY[" + ts("10:45") + "], ARRAY[" + ts("10:50") + "]]), 1800000), "
                // the chain takes the latest start before step 2, whose window reaches step 3
                + "(2, MAP(ARRAY[1, 2, 3], ARRAY[ARRAY[" + ts("10:00") + ", " + ts("10:05") + "], ARRAY[" + ts("10:06") + "], ARRAY[" + ts("10:12") + "]]), 600000), "
                // each step must come strictly after the previous one
                + "(3, MAP(ARRAY[1, 2, 3], ARRAY[ARRAY[" + ts("10:00") + "], ARRAY[" + ts("10:00") + "], ARRAY[" + ts("10:01") + "]]), 600000), "
                // the window end is excluded
                + "(4, MAP(ARRAY[1, 2], ARRAY[ARRAY[" + ts("10:00") + "], ARRAY[" + ts("10:10") + "]]), 600000), "
                + "(5, MAP(ARRAY[1, 2], ARRAY[ARRAY[" + ts("10:00") + "], ARRAY[" + ts("10:09") + " + INTERVAL '59.999' SECOND]]), 600000), "
                // keys and times in any order; events before the start are ignored
                + "(6, MAP(ARRAY[2, 1], ARRAY[ARRAY[" + ts("10:01") + ", " + ts("09:00") + "], ARRAY[" + ts("10:00") + "]]), 600000), "
                // the same-day window reaches the day's last millisecond
                + "(7, MAP(ARRAY[1, 2], ARRAY[ARRAY[" + ts("10:00") + "], ARRAY[" + ts("23:59") + " + INTERVAL '59.999' SECOND]]), -1)"
                + ") t(n, m, g) ORDER BY n";
        assertEquals(List.of(List.of(1, 3L), List.of(2, 3L), List.of(3, 1L), List.of(4, 1L), List.of(5, 2L), List.of(6, 2L), List.of(7, 2L)), rows(sql));
    }
}
