/*
 * Supplies Trino with the two state kinds for MetaInfo: one for ungrouped aggregation and one per
 * group. Both are built on the generic accumulator states.
 */
package cn.thinkingdata.presto.udf.etl;

import cn.thinkingdata.presto.udf.aggregation.GroupedGenericAccumulatorState;
import cn.thinkingdata.presto.udf.aggregation.SimpleGenericAccumulatorState;

import io.trino.spi.function.AccumulatorStateFactory;

public class MetaInfoStateFactory
        implements AccumulatorStateFactory<MetaInfoState>
{
    @Override
    public SingleState createSingleState()
    {
        return new SingleState();
    }

    @Override
    public GroupedState createGroupedState()
    {
        return new GroupedState();
    }

    public static class GroupedState
            extends GroupedGenericAccumulatorState<MetaInfo>
            implements MetaInfoState
    {
        /**
         * The size of a held MetaInfo comes from its own estimateMemorySize, and the single state
         * below does the same.
         */
        @Override
        public long sizeOfNonNull(MetaInfo data)
        {
            return data.estimateMemorySize();
        }

    }

    public static class SingleState
            extends SimpleGenericAccumulatorState<MetaInfo>
            implements MetaInfoState
    {
        @Override
        public long sizeOfNonNull(MetaInfo data)
        {
            return data.estimateMemorySize();
        }
    }
}
