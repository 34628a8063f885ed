package cn.thinkingdata.presto.udf.behavior;

import cn.thinkingdata.presto.udf.AbstractUdfTest;
import io.airlift.slice.Slices;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BehaviorSessionTest extends AbstractUdfTest {
    /**
     * One user (u = 1): x before the init event, login a b c (c past a maximum of 3), d after a gap
     * longer than 30 minutes (not an init event), then login a. User 2 has only a NULL event.
     */
    private static final String EVENTS = events(
            "(1, 'x', 'p', 540), (1, 'login', 'p', 600), (1, 'b', 'p', 602), (1, 'd', 'p', 720), (2, NULL, NULL, 600)",
            "(1, 'a', 'q', 601), (1, 'c', 'p', 603), (1, 'login', 'p', 840), (1, 'a', 'p', 850)");
    private static final String ARGS = "'login', 3, 1800000";
    private static final Pattern HASH = Pattern.compile("#(\\w+)");

    /**
     * Rows (u, e, attr, m) as t(u, e, attr, ts), ts being m minutes into 2024-01-01; the two lists
     * are the branches of a UNION ALL, so that grouped aggregations combine partial states.
     */
    private static String events(String first, String second) {
        return "(SELECT u, e, attr, date_add('minute', m, TIMESTAMP '2024-01-01 00:00:00.000') ts FROM (SELECT * FROM (VALUES "
                + first + ") UNION ALL SELECT * FROM (VALUES " + second + ")) v(u, e, attr, m)) t";
    }

    /**
     * The hash the aggregations store for a name.
     */
    private static long h(String name) {
        return Slices.utf8Slice(name).hashCode();
    }

    /**
     * The SQL with each #name replaced by its hash.
     */
    private static String hashed(String sql) {
        Matcher m = HASH.matcher(sql);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(out, String.valueOf(h(m.group(1))));
        }
        return m.appendTail(out).toString();
    }

    private static List<Long> item(String... names) {
        return Arrays.stream(names).map(BehaviorSessionTest::h).toList();
    }

    @Test
    void buildUserEventSessionAgg() {
        assertEquals(List.of(
                List.of(1, List.of(List.of(item("login"), item("a"), item("b")), List.of(item("login"), item("a")))),
                Arrays.asList(2, null)),
                rows("SELECT u, build_user_event_session_agg(e, ts, " + ARGS + ") FROM " + EVENTS + " GROUP BY u ORDER BY u"));
    }

    @Test
    void buildUserEventSessionAgg2() {
        assertEquals(List.of(
                List.of(1, List.of(List.of(item("login", "p"), item("a", "q"), item("b", "p")),
                        List.of(item("login", "p"), item("a", "p")))),
                Arrays.asList(2, null)),
                rows("SELECT u, build_user_event_session_agg2(e, attr, ts, " + ARGS + ") FROM " + EVENTS + " GROUP BY u ORDER BY u"));
    }

    /**
     * Each case is the arguments after the sessions and the expected result, on the sessions
     * [login a b] [login a] (level 1 is a in both).
     */
    private static void assertPattern3(String agg, String[][] cases) {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (String[] c : cases) {
            sql.append(sql.length() > 7 ? ", " : "").append("is_match_event_session_pattern3(s, ").append(c[0]).append(")");
        }
        sql.append(" FROM (SELECT ").append(agg).append(" s FROM ").append(EVENTS).append(" WHERE u = 1 GROUP BY u)");
        assertEquals(Arrays.stream(cases).map(c -> Boolean.valueOf(c[1])).toList(), rows(hashed(sql.toString())).get(0));
    }

    @Test
    void isMatchEventSessionPattern3() {
        assertPattern3("build_user_event_session_agg(e, ts, " + ARGS + ")", new String[][] {
                {"1, false, ARRAY[ARRAY[#a]], 1, false, NULL", "true"},
                {"1, false, ARRAY[ARRAY[#b]], 1, false, NULL", "false"},
                {"1, true, ARRAY[ARRAY[#a]], 1, false, NULL", "false"},
                {"1, true, ARRAY[ARRAY[#b]], 1, false, NULL", "true"},
                // type 2 needs a later event (session 1), type 3 the last one (only session 2)
                {"1, false, ARRAY[ARRAY[#a]], 2, false, NULL", "true"},
                {"1, false, ARRAY[ARRAY[#a]], 3, false, NULL", "true"},
                {"2, false, ARRAY[ARRAY[#b]], 2, false, NULL", "false"},
                // type 4 tests the next event, never with a NULL next slice
                {"1, false, ARRAY[ARRAY[#a]], 4, false, ARRAY[ARRAY[#b]]", "true"},
                {"1, false, ARRAY[ARRAY[#a]], 4, true, ARRAY[ARRAY[#b]]", "false"},
                {"1, false, ARRAY[ARRAY[#a]], 4, true, ARRAY[ARRAY[#c]]", "true"},
                {"1, false, ARRAY[ARRAY[#a]], 4, false, NULL", "false"},
                // no event at level 3 (maximum 3), and no type 5
                {"3, true, ARRAY[ARRAY[0]], 1, false, NULL", "false"},
                {"1, false, ARRAY[ARRAY[#a]], 5, false, NULL", "false"}});
        // with attributes an item matches only [event, attr]
        assertPattern3("build_user_event_session_agg2(e, attr, ts, " + ARGS + ")", new String[][] {
                {"1, false, ARRAY[ARRAY[#a, #q]], 2, false, NULL", "true"},
                {"1, false, ARRAY[ARRAY[#a, #p]], 2, false, NULL", "false"},
                {"1, false, ARRAY[ARRAY[#a]], 1, false, NULL", "false"}});
    }

    /**
     * User 1: b, past the maximum of 2, is dropped but its time still extends the session, so
     * login 25 minutes after b (45 after a) stays in it. User 2: a exactly the gap after login
     * stays; login 31 minutes later breaks and opens the next session at once; a, 39 minutes
     * later, breaks but is no init event, so b waits for one.
     */
    @Test
    void sessionRules() {
        String events = events("(1, 'login', '', 600), (1, 'b', '', 640), (2, 'login', '', 600), (2, 'login', '', 661), (2, 'b', '', 701)",
                "(1, 'a', '', 620), (1, 'login', '', 665), (2, 'a', '', 630), (2, 'a', '', 700)");
        assertEquals(List.of(
                List.of(1, List.of(List.of(item("login"), item("a")))),
                List.of(2, List.of(List.of(item("login"), item("a")), List.of(item("login"))))),
                rows("SELECT u, build_user_event_session_agg(e, ts, 'login', 2, 1800000) FROM " + events + " GROUP BY u ORDER BY u"));
    }

    @Test
    void getUserEventSessions() {
        assertEquals(List.of("login&_&a&_&b", "login&_&a"), value("SELECT get_user_event_sessions("
                + "array_agg(map(ARRAY[e], ARRAY[ts]) ORDER BY ts), " + ARGS + ") FROM " + EVENTS + " WHERE u = 1"));
    }

    @Test
    void isMatchEventSessionPattern() {
        assertEquals(List.of(true, false), rows("SELECT is_match_event_session_pattern(m, " + ARGS + ", 1, false, 'a@_@z', 4, false, 'b'), "
                + "is_match_event_session_pattern(m, " + ARGS + ", 1, true, 'a', 1, false, NULL) "
                + "FROM (SELECT array_agg(map(ARRAY[e], ARRAY[ts]) ORDER BY ts) m FROM " + EVENTS + " WHERE u = 1)").get(0));
    }

    @Test
    void getUserEventSessions2() {
        // the init filter skips the first login
        assertEquals(List.of(List.of(List.of(List.of("login"), List.of("a"), List.of("b")), List.of(List.of("login"), List.of("a"))),
                List.of(List.of(List.of("login", "p"), List.of("a", "p")))),
                rows("SELECT get_user_event_sessions2(array_agg(row(e, ts) ORDER BY ts), " + ARGS + "), "
                        + "get_user_event_sessions2(array_agg(row(e, ts, attr, ts > TIMESTAMP '2024-01-01 10:00:00.000') ORDER BY ts), " + ARGS + ") "
                        + "FROM " + EVENTS + " WHERE u = 1").get(0));
    }

    @Test
    void isMatchEventSessionPattern2() {
        assertEquals(List.of(true, true), rows("SELECT is_match_event_session_pattern2(array_agg(row(e, ts) ORDER BY ts), " + ARGS
                + ", 1, false, ARRAY[ARRAY['a']], 4, false, ARRAY[ARRAY['b']]), "
                + "is_match_event_session_pattern2(array_agg(row(e, ts, attr) ORDER BY ts), " + ARGS
                + ", 1, false, ARRAY[ARRAY['a', 'q']], 2, false, NULL) FROM " + EVENTS + " WHERE u = 1").get(0));
    }
}
