package cn.thinkingdata.presto.udf.aggregation;

import io.airlift.slice.DynamicSliceOutput;
import io.trino.spi.function.AccumulatorStateFactory;

/**
 * Supplies the two state shapes Trino needs: one buffer for a global aggregation, or one buffer
 * per group id for grouped aggregation.
 */
public class DynamicSliceOutputStateFactory
        implements AccumulatorStateFactory<DynamicSliceOutputState> {
    @Override
    public SingleState createSingleState() {
        return new SingleState();
    }

    @Override
    public GroupedState createGroupedState() {
        return new GroupedState();
    }

    public static class GroupedState
            extends GroupedGenericAccumulatorState<DynamicSliceOutput>
            implements DynamicSliceOutputState {
        /**
         * Memory accounting uses the buffer's written size, in bytes.
         */
        @Override
        public long sizeOfNonNull(DynamicSliceOutput data) {
            return data.size();
        }
    }

    public static class SingleState
            extends SimpleGenericAccumulatorState<DynamicSliceOutput>
            implements DynamicSliceOutputState {
        /**
         * Reports the same byte count as the grouped state, so both shapes account memory the same
         * way.
         */
        @Override
        public long sizeOfNonNull(DynamicSliceOutput data) {
            return data.size();
        }
    }
}
