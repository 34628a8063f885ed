package cn.thinkingdata.presto.udf.retention;

import cn.thinkingdata.presto.udf.AbstractUdfTest;
import cn.thinkingdata.presto.udf.aggregation.retention3.RetentionLostDateCollectAggFunction;
import cn.thinkingdata.presto.udf.util.ChronologyUtil;

import io.trino.spi.type.SqlTimestamp;

import org.apache.commons.lang3.mutable.MutableInt;
import org.joda.time.DateTimeField;
import org.joda.time.chrono.ISOChronology;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Three users over two weeks (2024-01-01 is a Monday): user 1 starts on 01-01 10:00 and returns
 * later that day and two days after; user 2 starts on 01-01 08:00 and 01-08 09:00, with a return
 * before the first start, one the next day and one on 01-08; user 3 starts on 01-02 and only
 * returns on 01-16. Users 1 and 2+3 reach the final aggregation as two partial states.
 */
class RetentionLostTest extends AbstractUdfTest {
    private static final String USERS = "WITH e(u, k, ts) AS (VALUES "
            + "(1, 'i', TIMESTAMP '2024-01-01 10:00:00.000'), (1, 'r', TIMESTAMP '2024-01-01 12:00:00.000'), "
            + "(1, 'r', TIMESTAMP '2024-01-03 09:00:00.000'), "
            + "(2, 'i', TIMESTAMP '2024-01-01 08:00:00.000'), (2, 'i', TIMESTAMP '2024-01-08 09:00:00.000'), "
            + "(2, 'r', TIMESTAMP '2024-01-01 07:00:00.000'), (2, 'r', TIMESTAMP '2024-01-02 10:00:00.000'), "
            + "(2, 'r', TIMESTAMP '2024-01-08 10:00:00.000'), "
            + "(3, 'i', TIMESTAMP '2024-01-02 10:00:00.000'), (3, 'r', TIMESTAMP '2024-01-16 10:00:00.000')), "
            + "s AS (SELECT u, ta_date_collect(ts) FILTER (WHERE k = 'i') i, ta_date_collect(ts) FILTER (WHERE k = 'r') r, "
            + "array_agg(ts) FILTER (WHERE k = 'i') ai, array_agg(ts) FILTER (WHERE k = 'r') ar FROM e GROUP BY u), "
            + "p AS (SELECT * FROM s WHERE u = 1 UNION ALL SELECT * FROM s WHERE u <> 1) ";

    private static final long JAN1 = 1704067200000L;
    private static final long JAN2 = JAN1 + 86400000L;
    private static final long JAN8 = JAN1 + 7 * 86400000L;

    private static String json(String window, String unit) {
        return USERS + "SELECT retention_lost_date_collect_agg(i, r, " + window + ", " + unit + ") FROM p";
    }

    @Test
    void collectAggWritesRetentionAndLossPerInitialDate() {
        assertEquals("{0:{" + JAN1 + ":[2,1,1,1]," + JAN2 + ":[1,0,0,0]," + JAN8 + ":[1,1,0,0]},"
                        + "1:{" + JAN1 + ":[2,1,0,0]," + JAN2 + ":[1,1,1,1]," + JAN8 + ":[1,0,0,0]}}",
                value(json("2", "'day'")));
        assertEquals("{0:{" + JAN1 + ":[3,2,1]," + JAN8 + ":[1,1,0]},1:{" + JAN1 + ":[3,1,1]," + JAN8 + ":[1,0,0]}}",
                value(json("1", "'WEEK'")));
    }

    @Test
    void arrayAggGivesTheCollectJson() {
        for (String unit : new String[] {"day", "week"}) {
            assertEquals(value(json("2", "'" + unit + "'")),
                    value(USERS + "SELECT retention_lost_date_agg3(ai, ar, 2, '" + unit + "') FROM p"), unit);
        }
    }

    @Test
    void extractReadsNumbersAndRates() {
        List<Object> row = rows("SELECT ta_retention_extract(j, 'retention_num', 0), ta_retention_extract(j, 'RETENTION_RATE', 2), "
                + "ta_retention_extract(j, 'lost_num', 0), ta_retention_extract(j, 'lost_rate', 1) FROM (" + json("2", "'day'") + ") t(j)").get(0);
        assertEquals(Map.of(local(JAN1), 1.0, local(JAN2), 0.0, local(JAN8), 1.0), row.get(0));
        assertEquals(Map.of(local(JAN1), 0.5, local(JAN2), 0.0, local(JAN8), 0.0), row.get(1));
        assertEquals(Map.of(local(JAN1), 1.0, local(JAN2), 1.0, local(JAN8), 0.0), row.get(2));
        assertEquals(Map.of(local(JAN1), 0.0, local(JAN2), 1.0, local(JAN8), 0.0), row.get(3));
    }

    @Test
    void quotaArrayAggGivesTheSameNumbersPerInitialDate() {
        Object result = value(USERS + "SELECT retention_lost_date_quota_array_agg(i, r, "
                + "ARRAY['retention_num', 'RETENTION_RATE', 'lost_num', 'lost_rate'], ARRAY[0, 2, 0, 1], 2, 'day') FROM p");
        assertEquals(Map.of(utc(JAN1), List.of(1.0, 0.5, 1.0, 0.0),
                utc(JAN2), List.of(0.0, 0.0, 1.0, 1.0),
                utc(JAN8), List.of(1.0, 0.0, 0.0, 0.0)), result);
        RuntimeException e = assertThrows(RuntimeException.class, () -> query(USERS
                + "SELECT retention_lost_date_quota_array_agg(i, r, ARRAY['stay_num'], ARRAY[0], 2, 'day') FROM p"));
        assertTrue(e.getMessage().contains("Illegal RetentionQuotaType:stay_num"), e.getMessage());
    }

    /**
     * Row rule, unit day, window 2: [initDate, 4 retention slots, 4 loss slots].
     */
    @Test
    void rowRule() {
        DateTimeField day = ChronologyUtil.getTimestampField(ISOChronology.getInstanceUTC(), "day");
        long init = JAN1 + 10 * 3600000L;
        long h = 3600000L;
        long d = 86400000L;
        // same-period return: one before the initial time does not count, one after it does
        assertArrayEquals(new long[] {JAN1, 1, 0, 0, 0, 1, 1, 1, 1}, row(day, init, init - h));
        assertArrayEquals(new long[] {JAN1, 1, 1, 0, 0, 1, 0, 0, 0}, row(day, init, init - h, init + h));
        // a gap: returns on day 0 and day 2 only, so the user is never lost
        assertArrayEquals(new long[] {JAN1, 1, 1, 0, 1, 1, 0, 0, 0}, row(day, init, init, init + 2 * d));
        // loss before the first return (day 1) only; a return past the window counts nowhere
        assertArrayEquals(new long[] {JAN1, 1, 0, 1, 0, 1, 1, 0, 0}, row(day, init, init + d, init + 3 * d));

        // startIndex moves forward over the returns of earlier initial dates
        long[] returns = {init + h, init + 2 * d};
        MutableInt start = new MutableInt();
        RetentionLostDateCollectAggFunction.getRetentionLostForInitDate(returns, 2, day, start, init);
        assertArrayEquals(new long[] {JAN2, 1, 0, 1, 0, 1, 1, 0, 0},
                RetentionLostDateCollectAggFunction.getRetentionLostForInitDate(returns, 2, day, start, init + d));
        assertEquals(1, start.intValue());
    }

    private static long[] row(DateTimeField unit, long init, long... returns) {
        return RetentionLostDateCollectAggFunction.getRetentionLostForInitDate(returns, 2, unit, new MutableInt(), init);
    }

    private static SqlTimestamp utc(long millis) {
        return SqlTimestamp.fromMillis(3, millis);
    }

    /**
     * ta_retention_extract shifts its keys into the default zone.
     */
    private static SqlTimestamp local(long millis) {
        return utc(ChronologyUtil.DEFAULT_ZONE.convertUTCToLocal(millis));
    }
}
