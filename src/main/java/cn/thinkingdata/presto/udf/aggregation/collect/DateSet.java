package cn.thinkingdata.presto.udf.aggregation.collect;

import cn.thinkingdata.presto.udf.util.DateTimes;

import com.google.common.base.Preconditions;

import io.airlift.slice.SizeOf;
import io.airlift.slice.Slice;
import io.airlift.slice.Slices;

import org.openjdk.jol.info.ClassLayout;

import java.util.Arrays;

/**
 * A sorted set of distinct epoch-microsecond timestamps. Values are appended as they come and
 * sorted and deduplicated only when the set is read, so adding stays cheap. The serialized form is
 * the ascending values as 8-byte longs.
 */
public class DateSet {
    private static final long INSTANCE_SIZE = ClassLayout.parseClass(DateSet.class).instanceSize();

    private long[] values;
    private int size;
    // true when values[0, size) is ascending and distinct
    private boolean compacted;

    public DateSet() {
        this(new long[4], 0, true);
    }

    private DateSet(long[] values, int size, boolean compacted) {
        this.values = values;
        this.size = size;
        this.compacted = compacted;
    }

    public void add(long epochMicros) {
        ensureCapacity(size + 1);
        // A value greater than the last one keeps the set compacted, the usual case for ordered
        // input.
        compacted = compacted && (size == 0 || epochMicros > values[size - 1]);
        values[size++] = epochMicros;
    }

    public void merge(DateSet other) {
        ensureCapacity(size + other.size);
        System.arraycopy(other.values, 0, values, size, other.size);
        size += other.size;
        compacted = false;
    }

    public long[] toEpochMicrosArray() {
        compact();
        return Arrays.copyOf(values, size);
    }

    public long[] toEpochMillisArray() {
        compact();
        long[] millis = new long[size];
        for (int i = 0; i < size; i++) {
            millis[i] = DateTimes.microsToMillis(values[i]);
        }
        return millis;
    }

    public long estimateMemorySize() {
        return INSTANCE_SIZE + SizeOf.sizeOf(values);
    }

    public Slice serialize() {
        compact();
        Slice slice = Slices.allocate(size * Long.BYTES);
        for (int i = 0; i < size; i++) {
            slice.setLong(i * Long.BYTES, values[i]);
        }
        return slice;
    }

    /**
     * Reads back what {@link #serialize()} wrote.
     */
    public static DateSet deserialize(Slice slice) {
        int sliceSize = slice.length();
        Preconditions.checkArgument(sliceSize % Long.BYTES == 0, "sliceSize %s not match unit size %s", sliceSize, Long.BYTES);
        int count = sliceSize / Long.BYTES;
        long[] values = new long[Math.max(count, 1)];
        for (int i = 0; i < count; i++) {
            values[i] = slice.getLong(i * Long.BYTES);
        }
        return new DateSet(values, count, true);
    }

    private void ensureCapacity(int capacity) {
        if (capacity > values.length) {
            values = Arrays.copyOf(values, Math.max(capacity, values.length * 2));
        }
    }

    private void compact() {
        if (compacted) {
            return;
        }
        Arrays.sort(values, 0, size);
        int distinct = 0;
        for (int i = 0; i < size; i++) {
            if (distinct == 0 || values[i] != values[distinct - 1]) {
                values[distinct++] = values[i];
            }
        }
        size = distinct;
        compacted = true;
    }
}
