/*
 * Creates the state holders for the simple-stat quota array aggregation. The single and grouped
 * variants both extend the grouped generic base class, and each one measures a stored element with
 * that element's own estimateMemorySize.
 */
package cn.thinkingdata.presto.udf.aggregation.retentionquota.simstat;

import cn.thinkingdata.presto.udf.aggregation.GroupedGenericAccumulatorState;

import io.trino.spi.function.AccumulatorStateFactory;

public class RetentionLostSimStatQuotaArrayDataStateFactory
        implements AccumulatorStateFactory<RetentionLostSimStatQuotaArrayDataState>
{
    @Override
    public RetentionLostSimStatQuotaArrayDataState createSingleState()
    {
        return new SingleState();
    }

    @Override
    public RetentionLostSimStatQuotaArrayDataState createGroupedState()
    {
        return new GroupedState();
    }

    //
    // Grouped
    //

    public static class GroupedState
            extends GroupedGenericAccumulatorState<RetentionLostSimStatQuotaArrayData>
            implements RetentionLostSimStatQuotaArrayDataState
    {
        /**
         * The element's size is handed off to the data object's estimate, and nothing is added for
         * the wrapper around it.
         */
        @Override
        public long sizeOfNonNull(RetentionLostSimStatQuotaArrayData element)
        {
            return element.estimateMemorySize();
        }
    }

    //
    // Single
    //

    public static class SingleState
            extends GroupedGenericAccumulatorState<RetentionLostSimStatQuotaArrayData>
            implements RetentionLostSimStatQuotaArrayDataState
    {
        /**
         * Kept the same as the grouped variant's sizing.
         */
        @Override
        public long sizeOfNonNull(RetentionLostSimStatQuotaArrayData element)
        {
            return element.estimateMemorySize();
        }
    }
}
