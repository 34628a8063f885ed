/*
 * Declares the state that holds one RetentionLostQuotaArrayData table, and names the serializer
 * and factory Trino uses to create it and move it between stages.
 */
package cn.thinkingdata.presto.udf.aggregation.retentionquota;

import cn.thinkingdata.presto.udf.aggregation.GenericAccumulatorState;

import io.trino.spi.function.AccumulatorStateMetadata;

@AccumulatorStateMetadata(stateSerializerClass = RetentionLostQuotaArrayDataStateSerializer.class,
        stateFactoryClass = RetentionLostQuotaArrayDataStateFactory.class)
public interface RetentionLostQuotaArrayDataState extends GenericAccumulatorState<RetentionLostQuotaArrayData>
{
}
