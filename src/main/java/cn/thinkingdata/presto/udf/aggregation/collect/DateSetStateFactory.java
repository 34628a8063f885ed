/*
 * Gives Trino the two state forms for DateSet aggregations, a single state for ungrouped use and a
 * grouped state for grouped use, both built on generic accumulator bases.
 */
package cn.thinkingdata.presto.udf.aggregation.collect;

import cn.thinkingdata.presto.udf.aggregation.GroupedGenericAccumulatorState;
import cn.thinkingdata.presto.udf.aggregation.SimpleGenericAccumulatorState;

import io.trino.spi.function.AccumulatorStateFactory;

public class DateSetStateFactory implements AccumulatorStateFactory<DateSetState> {

    @Override
    public SingleState createSingleState() {
        return new SingleState();
    }

    @Override
    public GroupedState createGroupedState() {
        return new GroupedState();
    }

    /**
     * Both forms report memory use from DateSet.estimateMemorySize, so memory accounting follows
     * the set's own estimate.
     */
    public static class GroupedState extends GroupedGenericAccumulatorState<DateSet> implements DateSetState {
        @Override
        public long sizeOfNonNull(DateSet data) {
            return data.estimateMemorySize();
        }
    }

    public static class SingleState extends SimpleGenericAccumulatorState<DateSet> implements DateSetState {

        @Override
        public long sizeOfNonNull(DateSet data) {
            return data.estimateMemorySize();
        }
    }
}
