package cn.thinkingdata.presto.udf;

import io.trino.metadata.FunctionBundle;
import io.trino.metadata.InternalFunctionBundle;
import org.junit.jupiter.api.Test;

import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginTest extends AbstractUdfTest {
    @Test
    void everyListedClassRegistersFunctionsThatSqlSees() {
        Set<Object> shown = rows("SHOW FUNCTIONS").stream().map(row -> row.get(0)).collect(Collectors.toSet());
        for (Class<?> functionClass : new UdfPlugin().getFunctions()) {
            FunctionBundle bundle = InternalFunctionBundle.extractFunctions(functionClass);
            assertFalse(bundle.getFunctions().isEmpty(), functionClass.getName());
            String name = bundle.getFunctions().iterator().next().getSignature().getName();
            assertTrue(shown.contains(name), name);
        }
    }
}
