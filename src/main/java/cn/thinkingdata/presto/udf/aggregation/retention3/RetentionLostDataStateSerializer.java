package cn.thinkingdata.presto.udf.aggregation.retention3;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AccumulatorStateSerializer;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarbinaryType;

import java.util.Objects;

/**
 * Writes a RetentionLostData table as 8-byte longs: row count, column count, then the rows one
 * after the other. Absent or empty data is written as NULL.
 */
public class RetentionLostDataStateSerializer implements AccumulatorStateSerializer<RetentionLostDataState> {
    @Override
    public Type getSerializedType() {
        return VarbinaryType.VARBINARY;
    }

    @Override
    public void serialize(RetentionLostDataState state, BlockBuilder out) {
        RetentionLostData data = state.getData();
        if (data == null || data.getRowCount() == 0) {
            out.appendNull();
        } else {
            VarbinaryType.VARBINARY.writeSlice(out, serialize(data));
        }
    }

    @Override
    public void deserialize(Block block, int index, RetentionLostDataState state) {
        state.setData(block.isNull(index) ? null : deserialize(VarbinaryType.VARBINARY.getSlice(block, index)));
    }

    static Slice serialize(RetentionLostData input) {
        int rowCount = input.getRowCount();
        long[][] table = input.getTable();
        // 假定每行元素数相同
        int colCount = rowCount > 0 ? table[0].length : 0;

        Slice slice = Slices.allocate((2 + rowCount * colCount) * Long.BYTES);
        int index = 0;
        slice.setLong(index++ * Long.BYTES, rowCount);
        slice.setLong(index++ * Long.BYTES, colCount);
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                slice.setLong(index++ * Long.BYTES, table[i][j]);
            }
        }
        return slice;
    }

    static RetentionLostData deserialize(Slice slice) {
        Objects.requireNonNull(slice, "slice is null");
        int totalSlots = slice.length() / Long.BYTES;
        int index = 0;
        int rowCount = (int) slice.getLong(index++ * Long.BYTES);
        int colCount = (int) slice.getLong(index++ * Long.BYTES);
        if (2 + rowCount * colCount != totalSlots) {
            throw new IllegalStateException("bad RetentionLostData:" + totalSlots);
        }
        long[][] table = new long[rowCount][];
        for (int i = 0; i < rowCount; i++) {
            table[i] = new long[colCount];
            for (int j = 0; j < colCount; j++) {
                table[i][j] = slice.getLong(index++ * Long.BYTES);
            }
        }
        return new RetentionLostData(table, rowCount);
    }
}
