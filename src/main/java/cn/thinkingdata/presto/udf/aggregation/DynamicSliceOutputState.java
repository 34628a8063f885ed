package cn.thinkingdata.presto.udf.aggregation;

import io.airlift.slice.DynamicSliceOutput;
import io.trino.spi.function.AccumulatorStateMetadata;

/**
 * Aggregation state holding one growable byte buffer per group. Nested fields are packed into it
 * by hand, and the annotation names the serializer and factory that Trino uses for it.
 */
@AccumulatorStateMetadata(
        stateSerializerClass = DynamicSliceOutputStateSerializer.class,
        stateFactoryClass = DynamicSliceOutputStateFactory.class)
public interface DynamicSliceOutputState
        extends GenericAccumulatorState<DynamicSliceOutput> {}
