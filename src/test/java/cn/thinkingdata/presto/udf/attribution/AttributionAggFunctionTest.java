package cn.thinkingdata.presto.udf.attribution;

import cn.thinkingdata.presto.udf.AbstractUdfTest;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * One user's sources (type 1) and targets (type 3), split over two VALUES lists so that the
 * partial states are serialized and combined. Sources 1 ('a', prop 'x', at 10:00 and 10:05, and
 * on the day before) and 2 ('b', prop 'z', at 10:20); targets credit 6 at 10:25, 12 at 10:30 and 3
 * on the next day, with no source that day. A target's prop array is indexed by source event id:
 * source 1 must have 'x', source 2 'y'.
 */
class AttributionAggFunctionTest extends AbstractUdfTest {
    private static final String EVENTS = "(VALUES "
            + "('u', 1, 1, TIMESTAMP '2023-12-31 23:59:00.000', 0e0, 2, ARRAY['a'], ARRAY['t'], 'x', ARRAY['']), "
            + "('u', 1, 1, TIMESTAMP '2024-01-01 10:00:00.000', 0e0, 2, ARRAY['a'], ARRAY['t'], 'x', ARRAY['']), "
            + "('u', 1, 1, TIMESTAMP '2024-01-01 10:05:00.000', 0e0, 2, ARRAY['a'], ARRAY['t'], 'x', ARRAY['']), "
            + "('u', 2, 1, TIMESTAMP '2024-01-01 10:20:00.000', 0e0, 1, ARRAY['b'], ARRAY['t'], 'z', ARRAY[''])"
            + " UNION ALL VALUES "
            + "('u', 5, 3, TIMESTAMP '2024-01-01 10:25:00.000', 6e0, 0, ARRAY['a'], ARRAY['t'], '', ARRAY['', 'x', 'y']), "
            + "('u', 5, 3, TIMESTAMP '2024-01-01 10:30:00.000', 12e0, 0, ARRAY['a'], ARRAY['t'], '', ARRAY['', 'x', 'y']), "
            + "('u', 5, 3, TIMESTAMP '2024-01-02 09:00:00.000', 3e0, 0, ARRAY['a'], ARRAY['t'], '', ARRAY['', 'x', 'y'])"
            + ") t(u, id, type, ts, c, total, sg, tg, sp, tp)";

    /**
     * The result rows (event id, source count, attributed entries, contribution, source group,
     * target group), ordered by event id.
     */
    private static String attribute(String function, int type, int windowMinutes, boolean directIn, String extraArgs) {
        return rows("SELECT r.* FROM (SELECT " + function + "(id, type, ts, c, total, " + type + ", " + windowMinutes + ", "
                + directIn + ", sg, tg" + extraArgs + ") a FROM " + EVENTS + " GROUP BY u) "
                + "CROSS JOIN UNNEST(a) r(id, cnt, valid, contrib, sg, tg) ORDER BY r.id, r.contrib").toString();
    }

    private static String attribute(int type, int windowMinutes, boolean directIn) {
        return attribute("attribution_data", type, windowMinutes, directIn, "");
    }

    @Test
    void attributionData() {
        // same day (window 0): the source of the day before is out of the window
        assertEquals("[[1, 2, 1, 18.0, [a], [t]]]", attribute(1, 0, false));
        assertEquals("[[2, 1, 1, 18.0, [b], [t]]]", attribute(2, 0, false));
        assertEquals("[[1, 2, 2, 12.0, [a], [t]], [2, 1, 1, 6.0, [b], [t]]]", attribute(3, 0, false));
        // 20 minutes: 10:05 still reaches 10:25, but only 10:20 reaches 10:30
        assertEquals("[[1, 2, 1, 6.0, [a], [t]], [2, 1, 1, 12.0, [b], [t]]]", attribute(1, 20, false));
    }

    @Test
    void directContributionOfTargetsWithoutSourceOrWithUnknownType() {
        assertEquals("[[1, 2, 1, 18.0, [a], [t]], [5, 0, 0, 3.0, [], [t]]]", attribute(1, 0, true));
        // an unknown type credits no source, so every target counts as direct
        assertEquals("[[5, 0, 0, 21.0, [], [t]]]", attribute(9, 0, true));
    }

    @Test
    void attributionDataRelation() {
        // source 2 has prop 'z', not the targets' 'y', so last touch falls back to source 1
        assertEquals("[[1, 2, 1, 18.0, [a], [t]], [5, 0, 0, 3.0, [], [t]]]",
                attribute("attribution_data_relation", 2, 0, true, ", sp, tp"));
        assertEquals("[[1, 2, 2, 18.0, [a], [t]]]", attribute("attribution_data_relation", 3, 0, false, ", sp, tp"));
        // in 20 minutes only the unmatched source 2 reaches 10:30, which so stays direct
        assertEquals("[[1, 2, 1, 6.0, [a], [t]], [5, 0, 0, 15.0, [], [t]]]",
                attribute("attribution_data_relation", 1, 20, true, ", sp, tp"));
    }

    @Test
    void nullArrayEntriesKeepTheirPositions() {
        assertEquals("[[1, 1, 1, 4.0, [, a], [t]]]", rows("SELECT r.* FROM (SELECT attribution_data(id, type, ts, c, 1, 1, 0, false, "
                + "sg, ARRAY['t']) a FROM (VALUES (1, 1, TIMESTAMP '2024-01-01 10:00:00.000', 0e0, ARRAY[NULL, 'a']), "
                + "(5, 3, TIMESTAMP '2024-01-01 10:30:00.000', 4e0, ARRAY['b', NULL])) t(id, type, ts, c, sg)) "
                + "CROSS JOIN UNNEST(a) r").toString());
        // the target's prop for source 0 is NULL and source 1's 'sku1' is not 'banner9': no source matches
        assertEquals("[[[[2, 0, 0, 50.0, [], [vip]]]]]", rows("SELECT array_sort(attribution_data_relation(id, ty, t, c, tot, 1, 60, true, "
                + "sg, tg, sp, tp)) FROM (VALUES (0, 1, TIMESTAMP '2024-01-01 10:00:00.000', 0e0, 1, ARRAY['ch_a'], "
                + "CAST(ARRAY[] AS array(varchar)), 'sku1', CAST(ARRAY[] AS array(varchar))), "
                + "(1, 1, TIMESTAMP '2024-01-01 10:05:00.000', 0e0, 1, ARRAY['ch_b'], CAST(ARRAY[] AS array(varchar)), 'banner9', "
                + "CAST(ARRAY[] AS array(varchar))), (2, 3, TIMESTAMP '2024-01-01 10:30:00.000', 50e0, 0, CAST(ARRAY[] AS array(varchar)), "
                + "ARRAY['vip'], '', ARRAY[NULL, 'sku1'])) v(id, ty, t, c, tot, sg, tg, sp, tp)").toString());
    }
}
