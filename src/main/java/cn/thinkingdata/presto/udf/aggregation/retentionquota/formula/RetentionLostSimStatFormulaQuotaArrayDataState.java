package cn.thinkingdata.presto.udf.aggregation.retentionquota.formula;

import cn.thinkingdata.presto.udf.aggregation.GenericAccumulatorState;

import io.trino.spi.function.AccumulatorStateMetadata;

/**
 * 对于留存用户,统计群组指标的wrapper类
 * 也可用于流失
 */
@AccumulatorStateMetadata(
        stateSerializerClass = RetentionLostSimStatFormulaQuotaArrayDataStateSerializer.class,
        stateFactoryClass = RetentionLostSimStatFormulaQuotaArrayDataStateFactory.class)
public interface RetentionLostSimStatFormulaQuotaArrayDataState
        extends GenericAccumulatorState<RetentionLostSimStatFormulaQuotaArrayData>
{
}
