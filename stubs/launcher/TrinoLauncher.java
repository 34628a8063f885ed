/*
 * Stand-in for the Trino 414 server launcher, whose distribution is not served. It does the host's
 * part and no more: it starts the Trino engine in process, installs new UdfPlugin() as the server
 * would, then reads SQL statements from standard input (one per line, a final ';' optional) and prints
 * each result's rows, or the query's error, until end of input.
 */

import cn.thinkingdata.presto.udf.UdfPlugin;
import io.trino.testing.LocalQueryRunner;
import io.trino.testing.MaterializedRow;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import static io.trino.testing.TestingSession.testSessionBuilder;

public final class TrinoLauncher {
    private TrinoLauncher() {}

    public static void main(String[] args) throws Exception {
        try (LocalQueryRunner runner = LocalQueryRunner.builder(testSessionBuilder().build()).build()) {
            runner.installPlugin(new UdfPlugin());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            System.out.println("ready: one SQL statement per line");
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String sql = line.trim();
                if (sql.endsWith(";")) {
                    sql = sql.substring(0, sql.length() - 1).trim();
                }
                if (!sql.isEmpty()) {
                    run(runner, sql);
                }
            }
        }
        System.exit(0);
    }

    private static void run(LocalQueryRunner runner, String sql) {
        try {
            for (MaterializedRow row : runner.execute(sql).getMaterializedRows()) {
                System.out.println(row.getFields().stream().map(String::valueOf).collect(Collectors.joining("\t")));
            }
        }
        catch (RuntimeException e) {
            System.out.println("Query failed: " + e.getMessage());
        }
        System.out.flush();
    }
}
