/*
 * Supplies Trino with a single and a grouped holder for RetentionLostSimStatFormula, both built on
 * the shared generic accumulator classes. Both create methods return the state interface. Both
 * holders report memory through the formula object's own estimate.
 */
package cn.thinkingdata.presto.udf.aggregation.retention3.formula;

import cn.thinkingdata.presto.udf.aggregation.GroupedGenericAccumulatorState;
import cn.thinkingdata.presto.udf.aggregation.SimpleGenericAccumulatorState;

import io.trino.spi.function.AccumulatorStateFactory;

public class RetentionLostSimStatFormulaStateFactory implements
        AccumulatorStateFactory<RetentionLostSimStatFormulaState> {

    @Override
    public RetentionLostSimStatFormulaState createSingleState() {
        return new SingleState();
    }

    @Override
    public RetentionLostSimStatFormulaState createGroupedState() {
        return new GroupedState();
    }

    public static class GroupedState
            extends GroupedGenericAccumulatorState<RetentionLostSimStatFormula>
            implements RetentionLostSimStatFormulaState {

        @Override
        public long sizeOfNonNull(RetentionLostSimStatFormula data) {
            // The reported size is the object's own estimate rather than a measured size. Any
            // field added to the formula must be included in estimateMemorySize, or it will not be
            // counted here.
            return data.estimateMemorySize();
        }
    }

    public static class SingleState
            extends SimpleGenericAccumulatorState<RetentionLostSimStatFormula>
            implements RetentionLostSimStatFormulaState {

        @Override
        public long sizeOfNonNull(RetentionLostSimStatFormula data) {
            return data.estimateMemorySize();
        }
    }

}
