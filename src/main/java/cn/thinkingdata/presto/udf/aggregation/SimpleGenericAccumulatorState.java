package cn.thinkingdata.presto.udf.aggregation;

import org.openjdk.jol.info.ClassLayout;

/**
 * Keeps the one value of a global (ungrouped) aggregation. It is the single-state twin of
 * {@link GroupedGenericAccumulatorState}.
 */
public abstract class SimpleGenericAccumulatorState<T>
        implements GenericAccumulatorState<T> {
    private static final long INSTANCE_SIZE =
            ClassLayout.parseClass(SimpleGenericAccumulatorState.class).instanceSize();

    private T data;

    public long getEstimatedSize() {
        return INSTANCE_SIZE + sizeOfNullable(data);
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public void setData(T data) {
        this.data = data;
    }
}
