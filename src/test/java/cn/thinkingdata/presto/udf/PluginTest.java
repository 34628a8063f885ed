package cn.thinkingdata.presto.udf;

import io.trino.metadata.FunctionBundle;
import io.trino.metadata.InternalFunctionBundle;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

class PluginTest extends AbstractUdfTest {
    @Test
    void everyListedClassRegistersFunctions() {
        for (Class<?> functionClass : new UdfPlugin().getFunctions()) {
            FunctionBundle bundle = InternalFunctionBundle.extractFunctions(functionClass);
            assertFalse(bundle.getFunctions().isEmpty(), functionClass.getName());
        }
        assertFalse(query("SHOW FUNCTIONS LIKE 'ta_roaring_distinct'").getMaterializedRows().isEmpty());
    }
}
