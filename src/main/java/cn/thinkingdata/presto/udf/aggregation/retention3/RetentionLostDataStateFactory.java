/*
 * Supplies Trino with a single and a grouped holder for RetentionLostData, both built on the
 * shared generic accumulator classes. Both take their memory figure from the object itself.
 */
package cn.thinkingdata.presto.udf.aggregation.retention3;

import cn.thinkingdata.presto.udf.aggregation.GroupedGenericAccumulatorState;
import cn.thinkingdata.presto.udf.aggregation.SimpleGenericAccumulatorState;

import io.trino.spi.function.AccumulatorStateFactory;

public class RetentionLostDataStateFactory implements AccumulatorStateFactory<RetentionLostDataState> {

    @Override
    public RetentionLostDataState createSingleState() {
        return new SingleState();
    }

    @Override
    public RetentionLostDataState createGroupedState() {
        return new GroupedState();
    }

    public static class GroupedState
            extends GroupedGenericAccumulatorState<RetentionLostData>
            implements RetentionLostDataState {

        @Override
        public long sizeOfNonNull(RetentionLostData data) {
            // The object's own estimate is used rather than a measured size, so memory accounting
            // is only as accurate as estimateMemorySize.
            return data.estimateMemorySize();
        }
    }

    public static class SingleState
            extends SimpleGenericAccumulatorState<RetentionLostData>
            implements RetentionLostDataState {
        @Override
        public long sizeOfNonNull(RetentionLostData data) {
            return data.estimateMemorySize();
        }
    }
}
