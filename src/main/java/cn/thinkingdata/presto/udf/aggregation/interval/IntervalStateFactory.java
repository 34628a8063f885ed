/*
 * Supplies Trino with a single and a grouped holder for interval state. Each wraps a
 * DynamicSliceOutput through the shared generic accumulator classes. Both create methods return
 * the IntervalState interface rather than the concrete class.
 */
package cn.thinkingdata.presto.udf.aggregation.interval;

import cn.thinkingdata.presto.udf.aggregation.GroupedGenericAccumulatorState;
import cn.thinkingdata.presto.udf.aggregation.SimpleGenericAccumulatorState;

import io.airlift.slice.DynamicSliceOutput;
import io.trino.spi.function.AccumulatorStateFactory;

public class IntervalStateFactory implements AccumulatorStateFactory<IntervalState> {

    @Override
    public IntervalState createSingleState() {
        return new SingleState();
    }

    @Override
    public IntervalState createGroupedState() {
        return new GroupedState();
    }

    public static class GroupedState
            extends GroupedGenericAccumulatorState<DynamicSliceOutput> implements IntervalState {

        @Override
        public long sizeOfNonNull(DynamicSliceOutput data) {
            // The retained size covers the whole backing buffer, which can be larger than the
            // bytes written because the buffer grows ahead of need.
            return data.getRetainedSize();
        }
    }

    public static class SingleState
            extends SimpleGenericAccumulatorState<DynamicSliceOutput> implements IntervalState {

        @Override
        public long sizeOfNonNull(DynamicSliceOutput data) {
            return data.getRetainedSize();
        }
    }

}
