/*
 * Declares the Trino aggregation state that holds one RetentionLostSimStatFormula object, and
 * names the factory and serializer Trino uses for it.
 */
package cn.thinkingdata.presto.udf.aggregation.retention3.formula;

import cn.thinkingdata.presto.udf.aggregation.GenericAccumulatorState;

import io.trino.spi.function.AccumulatorStateMetadata;

@AccumulatorStateMetadata(
        stateFactoryClass = RetentionLostSimStatFormulaStateFactory.class,
        stateSerializerClass = RetentionLostSimStatFormulaStateSerializer.class
)
public interface RetentionLostSimStatFormulaState
        extends GenericAccumulatorState<RetentionLostSimStatFormula> {
}
