package cn.thinkingdata.presto.udf.retention.simstat;

import cn.thinkingdata.presto.udf.AbstractUdfTest;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Window 2, unit day. User 1 starts on 2024-01-01 (D1) and returns in periods 0, 1, 2 with values
 * (v, w) = (5, 1), (3, 0), (4, 0); user 2 starts on D1, returns before its start (not counted) and
 * in period 2 with (6, 3); user 3 starts on 2024-01-02 (D2) and never returns after it. So D1 has
 * base 2, retained [1, 1, 2], lost [1, 1, 0], sums of v [5, 3, 10] (18 in all), of w [1, 0, 3].
 * Users 1 and 2 come from two branches of a UNION ALL, so partial states are merged.
 */
class RetentionSimStatTest extends AbstractUdfTest {
    private static final String EVENTS = "(VALUES "
            + "(1, 'i', TIMESTAMP '2024-01-01 10:00:00.000', 0e0, 0e0),"
            + "(1, 'r', TIMESTAMP '2024-01-01 12:00:00.000', 5e0, 1e0),"
            + "(1, 'r', TIMESTAMP '2024-01-02 09:00:00.000', 3e0, 0e0),"
            + "(1, 'r', TIMESTAMP '2024-01-03 09:00:00.000', 4e0, 0e0),"
            + "(2, 'i', TIMESTAMP '2024-01-01 08:00:00.000', 0e0, 0e0),"
            + "(2, 'r', TIMESTAMP '2024-01-01 07:00:00.000', 100e0, 1e0),"
            + "(2, 'r', TIMESTAMP '2024-01-03 23:00:00.000', 6e0, 3e0),"
            + "(3, 'i', TIMESTAMP '2024-01-02 08:00:00.000', 0e0, 0e0),"
            + "(3, 'r', TIMESTAMP '2024-01-01 07:00:00.000', 1e0, 1e0)) e(uid, k, t, v, w)";
    private static final String COUNTS = "{0:{1704067200000:[2,1,1,2],1704153600000:[1,0,0,0]},"
            + "1:{1704067200000:[2,1,1,0],1704153600000:[1,1,1,1]},";
    private static final String COLLECTED = "ta_date_collect(t) FILTER (WHERE k = 'i')";
    private static final String ARRAYS = "array_agg(t) FILTER (WHERE k = 'i')";

    /**
     * SELECT call FROM (the users' initial dates i and returns r); call reads i and r.
     */
    private static String overUsers(String call, String init, String returns) {
        String user = "SELECT 0 g, " + init + " i, " + returns + " FILTER (WHERE k = 'r') r FROM " + EVENTS
                + " WHERE uid %s GROUP BY uid";
        return "SELECT " + call + " FROM (" + String.format(user, "= 1") + " UNION ALL "
                + String.format(user, "> 1") + ") GROUP BY g";
    }

    private static String simStat(long date, String values) {
        return date + ":[" + values + "]";
    }

    @Test
    void collectAggGivesCountsStatisticAndUndividedSums() {
        assertEquals(COUNTS + "2:{" + simStat(1704067200000L, "9.0,5.0,3.0,5.0") + "," + simStat(1704153600000L, "0.0,0.0,0.0,0.0")
                        + "},202:{" + simStat(1704067200000L, "18.0,5.0,3.0,10.0") + "," + simStat(1704153600000L, "0.0,0.0,0.0,0.0") + "}}",
                value(overUsers("retention_lost_date_sim_stat_collect_agg(i, r, 2, 'day', 2)", COLLECTED, "ta_date_value_collect(t, v)")));
    }

    @Test
    void retentionExtractReadsTheStatistic() {
        assertEquals(List.of(5.0, 0.0), value("SELECT map_values(ta_retention_extract(j, 'sim_stat', 2)) FROM ("
                + overUsers("retention_lost_date_sim_stat_collect_agg(i, r, 2, 'day', 2) j", COLLECTED, "ta_date_value_collect(t, v)") + ")"));
    }

    /**
     * Sums and averages per period and per phase; D2 has no user to divide by, which gives 0.
     */
    @Test
    void agg3StatTypesAndZeroDivisor() {
        List<Object> row = rows(overUsers("retention_lost_date_sim_stat_agg3(i, r, 2, 'Day', 1), "
                + "retention_lost_date_sim_stat_agg3(i, r, 2, 'day', 3), retention_lost_date_sim_stat_agg3(i, r, 2, 'day', 4)",
                ARRAYS, "map_agg(t, v)")).get(0);
        String zero = "," + simStat(1704153600000L, "0.0,0.0,0.0,0.0") + "}";
        assertTrue(row.get(0).toString().contains("2:{" + simStat(1704067200000L, "18.0,5.0,3.0,10.0") + zero), row.get(0).toString());
        assertTrue(row.get(1).toString().contains("2:{" + simStat(1704067200000L, "18.0,5.0,8.0,18.0") + zero), row.get(1).toString());
        assertTrue(row.get(2).toString().contains("2:{" + simStat(1704067200000L, "9.0,5.0,8.0,9.0") + zero), row.get(2).toString());
        assertThrows(RuntimeException.class, () -> query(overUsers("retention_lost_date_sim_stat_agg3(i, r, 2, 'day', 7)", ARRAYS, "map_agg(t, v)")));
    }

    @Test
    void quotaArrayAggGivesCountsRatesAndStatistic() {
        assertEquals(List.of(List.of(2.0, 1.0, 1.0, 8.0), List.of(0.0, 0.0, 1.0, 0.0)),
                value("SELECT map_values(m) FROM (" + overUsers("retention_lost_date_sim_stat_quota_array_agg(i, r, "
                        + "ARRAY['retention_num', 'RETENTION_RATE', 'lost_num', 'sim_stat'], ARRAY[2, 2, 0, 1], 2, 'day', 3) m",
                        COLLECTED, "ta_date_value_collect(t, v)") + ")"));
    }

    /**
     * Phase ratios of v over w: 5 / 1, 8 / 1, 18 / 4, and 18 / 4 for the whole window.
     */
    @Test
    void formulaCollectAggGivesTheRatio() {
        assertEquals(COUNTS + "2:{" + simStat(1704067200000L, "4.5,5.0,8.0,4.5") + "," + simStat(1704153600000L, "0.0,0.0,0.0,0.0") + "}}",
                value(overUsers("retention_lost_date_sim_stat_formula_collect_agg(i, r, 2, 2, 'day', 3)",
                        COLLECTED, "ta_date_value_array_collect(t, ARRAY[v, w])")));
    }

    /**
     * Unit ratios: period 1 has w = 0, which gives 0.
     */
    @Test
    void formulaAggGivesTheRatioPerPeriod() {
        assertTrue(value(overUsers("retention_lost_date_sim_stat_formula_agg(i, r, 2, 'day', 1)", ARRAYS, "map_agg(t, ARRAY[v, w])"))
                .toString().contains("2:{" + simStat(1704067200000L, "4.5,5.0,0.0,3.3333333333333335")));
    }

    @Test
    void formulaNeedsTwoValues() {
        assertThrows(RuntimeException.class, () -> query(overUsers("retention_lost_date_sim_stat_formula_agg(i, r, 2, 'day', 1)",
                ARRAYS, "map_agg(t, ARRAY[v])")), "fewer than two values");
        RuntimeException e = assertThrows(RuntimeException.class, () -> query(overUsers(
                "retention_lost_date_sim_stat_formula_collect_agg(i, r, 1, 2, 'day', 1)", COLLECTED, "ta_date_value_array_collect(t, ARRAY[v])")));
        assertTrue(e.getMessage().contains("needs 2 values"), e.getMessage());
    }

    @Test
    void formulaQuotaArrayAggGivesRatesAndRatio() {
        assertEquals(List.of(List.of(0.5, 8.0), List.of(1.0, 0.0)),
                value("SELECT map_values(m) FROM (" + overUsers("retention_lost_date_sim_stat_formula_quota_array_agg(i, r, 2, "
                        + "ARRAY['lost_rate', 'sim_stat'], ARRAY[1, 1], 2, 'day', 3) m", COLLECTED, "ta_date_value_array_collect(t, ARRAY[v, w])") + ")"));
    }
}
