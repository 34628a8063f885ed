/*
 * State interface for aggregations over DateSet values, naming the serializer and the factory that
 * Trino uses for it.
 */
package cn.thinkingdata.presto.udf.aggregation.collect;

import cn.thinkingdata.presto.udf.aggregation.GenericAccumulatorState;

import io.trino.spi.function.AccumulatorStateMetadata;

@AccumulatorStateMetadata(
        stateSerializerClass = DateSetStateSerializer.class,
        stateFactoryClass = DateSetStateFactory.class
)
public interface DateSetState extends GenericAccumulatorState<DateSet> {

}
