/*
 * Supplies Trino with a single and a grouped holder for a long-matrix aggregation state, both
 * built on the shared generic accumulator classes. Both give the same memory estimate for a
 * non-null matrix.
 */
package cn.thinkingdata.presto.udf.aggregation.funnel2;

import cn.thinkingdata.presto.udf.aggregation.GroupedGenericAccumulatorState;
import cn.thinkingdata.presto.udf.aggregation.SimpleGenericAccumulatorState;

import io.airlift.slice.SizeOf;
import io.trino.spi.function.AccumulatorStateFactory;

public class LongMatrixStateFactory
        implements AccumulatorStateFactory<LongMatrixState> {

    @Override
    public SingleState createSingleState() {
        return new SingleState();
    }

    @Override
    public GroupedState createGroupedState() {
        return new GroupedState();
    }

    public static class GroupedState
            extends GroupedGenericAccumulatorState<long[][]> implements LongMatrixState {

        @Override
        public long sizeOfNonNull(long[][] data) {
            // The outer array is counted, plus each row taken to be as large as the first one. At
            // least one row is needed, since data[0] is read. Example: 3 rows of 4 longs give
            // sizeOf(outer array) + 3 * sizeOf(long[4]).
            return SizeOf.sizeOf(data) + data.length * SizeOf.sizeOf(data[0]);
        }
    }

    public static class SingleState
            extends SimpleGenericAccumulatorState<long[][]> implements LongMatrixState {

        @Override
        public long sizeOfNonNull(long[][] data) {
            return SizeOf.sizeOf(data) + data.length * SizeOf.sizeOf(data[0]);
        }
    }

}
