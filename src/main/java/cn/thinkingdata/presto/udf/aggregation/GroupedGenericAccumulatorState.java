package cn.thinkingdata.presto.udf.aggregation;

import io.trino.array.ObjectBigArray;
import io.trino.spi.function.GroupedAccumulatorState;

import org.openjdk.jol.info.ClassLayout;

/**
 * Keeps one value per group id in a big array. It also keeps a running byte total so that size
 * estimation does not have to walk every group.
 */
public abstract class GroupedGenericAccumulatorState<T>
        implements GenericAccumulatorState<T>, GroupedAccumulatorState {
    private static final long INSTANCE_SIZE =
            ClassLayout.parseClass(GroupedGenericAccumulatorState.class).instanceSize();

    private long groupId;
    private final ObjectBigArray<T> datas = new ObjectBigArray<>();
    private long size;

    public long getEstimatedSize() {
        // The estimate is the fixed object size, plus the bytes of the stored values, plus the
        // backing array itself.
        return INSTANCE_SIZE + size + datas.sizeOf();
    }

    @Override
    public T getData() {
        return datas.get(groupId);
    }

    @Override
    public void setData(T data) {
        // Subtracts the old value before adding the new one, so replacing a group's data keeps the
        // running total exact. For example, replacing a 45-byte buffer with a 90-byte one adds 45.
        T previousValue = datas.get(groupId);
        size -= sizeOfNullable(previousValue);
        size += sizeOfNullable(data);
        datas.set(groupId, data);
    }

    public final void setGroupId(long groupId) {
        // Trino sets this before each get or set call, and every access reads or writes this
        // group's slot.
        this.groupId = groupId;
    }

    @Override
    public void ensureCapacity(long size) {
        datas.ensureCapacity(size);
    }
}
