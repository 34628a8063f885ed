/*
 * Creates the state objects Trino uses while aggregating RetentionLostSimStat values.
 * createSingleState returns a state that holds one value, and createGroupedState returns one that
 * holds a value per group. Both nested classes get their storage from the generic base classes and
 * add only sizeOfNonNull. The base classes use that method for memory accounting, and it asks the
 * stored value for its own size estimate.
 */
package cn.thinkingdata.presto.udf.aggregation.retention3.simstat;

import cn.thinkingdata.presto.udf.aggregation.GroupedGenericAccumulatorState;
import cn.thinkingdata.presto.udf.aggregation.SimpleGenericAccumulatorState;

import io.trino.spi.function.AccumulatorStateFactory;

public class RetentionLostSimStatStateFactory implements AccumulatorStateFactory<RetentionLostSimStatState>
{
    @Override
    public RetentionLostSimStatState createSingleState()
    {
        return new SingleState();
    }

    @Override
    public RetentionLostSimStatState createGroupedState()
    {
        return new GroupedState();
    }

    public static class GroupedState
            extends GroupedGenericAccumulatorState<RetentionLostSimStat>
            implements RetentionLostSimStatState {
        @Override
        public long sizeOfNonNull(RetentionLostSimStat data) {
            return data.estimateMemorySize();
        }
    }

    public static class SingleState
            extends SimpleGenericAccumulatorState<RetentionLostSimStat>
            implements RetentionLostSimStatState {
        @Override
        public long sizeOfNonNull(RetentionLostSimStat data) {
            return data.estimateMemorySize();
        }
    }
}
