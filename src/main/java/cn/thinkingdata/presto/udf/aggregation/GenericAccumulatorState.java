package cn.thinkingdata.presto.udf.aggregation;

import io.trino.spi.function.AccumulatorState;

public interface GenericAccumulatorState<T>
        extends AccumulatorState {
    T getData();

    void setData(T data);

    /**
     * Null means the group has no data yet. It counts as zero bytes, so implementations only need
     * to size non-null values.
     */
    default long sizeOfNullable(T data) {
        if (data == null) {
            return 0;
        }
        return sizeOfNonNull(data);
    }

    long sizeOfNonNull(T data);
}
