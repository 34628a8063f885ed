/*
 * Creates the state holders for the formula quota array aggregation. The single variant and the
 * grouped variant both extend the same grouped generic base class, and the only difference between
 * them is which factory method returns them.
 */
package cn.thinkingdata.presto.udf.aggregation.retentionquota.formula;

import cn.thinkingdata.presto.udf.aggregation.GroupedGenericAccumulatorState;

import io.trino.spi.function.AccumulatorStateFactory;

public class RetentionLostSimStatFormulaQuotaArrayDataStateFactory
        implements AccumulatorStateFactory<RetentionLostSimStatFormulaQuotaArrayDataState>
{
    @Override
    public RetentionLostSimStatFormulaQuotaArrayDataState createSingleState()
    {
        return new SingleState();
    }

    @Override
    public RetentionLostSimStatFormulaQuotaArrayDataState createGroupedState()
    {
        return new GroupedState();
    }

    //
    // Grouped
    //

    public static class GroupedState
            extends GroupedGenericAccumulatorState<RetentionLostSimStatFormulaQuotaArrayData>
            implements RetentionLostSimStatFormulaQuotaArrayDataState
    {
        /**
         * The size of a stored element comes from the data object's own memory estimate and is not
         * computed here.
         */
        @Override
        public long sizeOfNonNull(RetentionLostSimStatFormulaQuotaArrayData element)
        {
            return element.estimateMemorySize();
        }
    }

    //
    // Single
    //

    public static class SingleState
            extends GroupedGenericAccumulatorState<RetentionLostSimStatFormulaQuotaArrayData>
            implements RetentionLostSimStatFormulaQuotaArrayDataState
    {
        /**
         * This uses the same sizing rule as the grouped variant, so both report the same memory
         * for the same data.
         */
        @Override
        public long sizeOfNonNull(RetentionLostSimStatFormulaQuotaArrayData element)
        {
            return element.estimateMemorySize();
        }
    }
}
