/*
 * Supplies Trino with the state objects for the quota aggregate. createSingleState and
 * createGroupedState both return classes built on GroupedGenericAccumulatorState, so the single
 * and grouped paths share the same storage base. Each class adds only sizeOfNonNull, which reports
 * memory through RetentionLostQuotaArrayData.estimateMemorySize for the stored table.
 */
package cn.thinkingdata.presto.udf.aggregation.retentionquota;

import cn.thinkingdata.presto.udf.aggregation.GroupedGenericAccumulatorState;

import io.trino.spi.function.AccumulatorStateFactory;

public class RetentionLostQuotaArrayDataStateFactory implements AccumulatorStateFactory<RetentionLostQuotaArrayDataState>
{
    @Override
    public RetentionLostQuotaArrayDataState createSingleState()
    {
        return new SingleState();
    }

    @Override
    public RetentionLostQuotaArrayDataState createGroupedState()
    {
        return new GroupedState();
    }

    public static class SingleState extends GroupedGenericAccumulatorState<RetentionLostQuotaArrayData>
        implements RetentionLostQuotaArrayDataState
    {
        @Override
        public long sizeOfNonNull(RetentionLostQuotaArrayData data)
        {
            return data.estimateMemorySize();
        }
    }

    public static class GroupedState extends GroupedGenericAccumulatorState<RetentionLostQuotaArrayData>
            implements RetentionLostQuotaArrayDataState
    {
        @Override
        public long sizeOfNonNull(RetentionLostQuotaArrayData data)
        {
            return data.estimateMemorySize();
        }
    }
}
