package cn.thinkingdata.presto.udf.aggregation.retentionquota.simstat;

import cn.thinkingdata.presto.udf.aggregation.GenericAccumulatorState;

import io.trino.spi.function.AccumulatorStateMetadata;

/**
 * 对于留存用户,统计群组指标的wrapper类
 * 也可用于流失
 */
@AccumulatorStateMetadata(
        stateSerializerClass = RetentionLostSimStatQuotaArrayDataStateSerializer.class,
        stateFactoryClass = RetentionLostSimStatQuotaArrayDataStateFactory.class)
public interface RetentionLostSimStatQuotaArrayDataState
        extends GenericAccumulatorState<RetentionLostSimStatQuotaArrayData>
{
}
