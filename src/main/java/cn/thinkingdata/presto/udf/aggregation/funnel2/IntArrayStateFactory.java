/*
 * Supplies Trino with two holders for an int-array aggregation state, both built on the shared
 * generic accumulator classes. Trino calls createSingleState when there is no GROUP BY and
 * createGroupedState when it keeps one value per group. Both holders estimate a non-null array's
 * memory the same way.
 */
package cn.thinkingdata.presto.udf.aggregation.funnel2;

import cn.thinkingdata.presto.udf.aggregation.GroupedGenericAccumulatorState;
import cn.thinkingdata.presto.udf.aggregation.SimpleGenericAccumulatorState;

import io.airlift.slice.SizeOf;
import io.trino.spi.function.AccumulatorStateFactory;

public class IntArrayStateFactory implements AccumulatorStateFactory<IntArrayState> {

    @Override
    public SingleState createSingleState() {
        return new SingleState();
    }

    @Override
    public GroupedState createGroupedState() {
        return new GroupedState();
    }

    public static class GroupedState
            extends GroupedGenericAccumulatorState<int[]> implements IntArrayState {

        @Override
        public long sizeOfNonNull(int[] data) {
            // SizeOf counts the array header plus four bytes per element, so an int[10] costs the
            // header plus 40 bytes.
            return SizeOf.sizeOf(data);
        }
    }

    public static class SingleState
            extends SimpleGenericAccumulatorState<int[]> implements IntArrayState {

        @Override
        public long sizeOfNonNull(int[] data) {
            return SizeOf.sizeOf(data);
        }
    }
}
