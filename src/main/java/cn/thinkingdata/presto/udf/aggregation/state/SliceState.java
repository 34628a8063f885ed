package cn.thinkingdata.presto.udf.aggregation.state;

import io.airlift.slice.Slice;
import io.trino.spi.function.AccumulatorState;

/**
 * State holding one slice per group; Trino generates its factory and serializer.
 */
public interface SliceState
        extends AccumulatorState {
    Slice getSlice();

    void setSlice(Slice value);
}
