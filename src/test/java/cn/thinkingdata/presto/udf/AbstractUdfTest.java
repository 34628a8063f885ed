package cn.thinkingdata.presto.udf;

import io.trino.testing.LocalQueryRunner;
import io.trino.testing.MaterializedResult;
import io.trino.testing.MaterializedRow;

import java.util.List;
import java.util.stream.Collectors;

import static io.trino.testing.TestingSession.testSessionBuilder;

/**
 * Runs SQL through an in-process Trino 414 engine with {@code new UdfPlugin()} installed, the way
 * the server loads the plugin. One engine serves every test class.
 */
public abstract class AbstractUdfTest {
    private static LocalQueryRunner runner;

    protected static synchronized LocalQueryRunner runner() {
        if (runner == null) {
            runner = LocalQueryRunner.builder(testSessionBuilder().build()).build();
            runner.installPlugin(new UdfPlugin());
        }
        return runner;
    }

    protected static MaterializedResult query(String sql) {
        return runner().execute(sql);
    }

    /**
     * The single value of a one-row, one-column query.
     */
    protected static Object value(String sql) {
        return query(sql).getOnlyValue();
    }

    /**
     * The rows of a query, each as the list of its field values.
     */
    protected static List<List<Object>> rows(String sql) {
        return query(sql).getMaterializedRows().stream()
                .map(MaterializedRow::getFields)
                .collect(Collectors.toList());
    }
}
