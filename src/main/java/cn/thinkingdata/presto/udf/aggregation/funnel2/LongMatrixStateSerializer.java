package cn.thinkingdata.presto.udf.aggregation.funnel2;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AccumulatorStateSerializer;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarbinaryType;

/**
 * Moves a long[][] state between stages as one varbinary value: a flat run of 8-byte longs, the
 * row count and column count, then the table row by row. Every row has the length of row 0.
 */
public class LongMatrixStateSerializer implements AccumulatorStateSerializer<LongMatrixState> {

    @Override
    public Type getSerializedType() {
        return VarbinaryType.VARBINARY;
    }

    @Override
    public void serialize(LongMatrixState state, BlockBuilder out) {
        long[][] data = state.getData();
        if (data == null) {
            out.appendNull();
        }
        else {
            int rowCount = data.length;
            int colCount = rowCount > 0 ? data[0].length : 0;
            Slice slice = Slices.allocate((2 + rowCount * colCount) * Long.BYTES);
            int index = 0;
            slice.setLong(index++ * Long.BYTES, rowCount);
            slice.setLong(index++ * Long.BYTES, colCount);
            for (long[] row : data) {
                for (int j = 0; j < colCount; j++) {
                    slice.setLong(index++ * Long.BYTES, row[j]);
                }
            }
            VarbinaryType.VARBINARY.writeSlice(out, slice);
        }
    }

    @Override
    public void deserialize(Block block, int index, LongMatrixState state) {
        if (block.isNull(index)) {
            state.setData(null);
            return;
        }
        Slice slice = VarbinaryType.VARBINARY.getSlice(block, index);
        int position = 0;
        int rowCount = (int) slice.getLong(position++ * Long.BYTES);
        int colCount = (int) slice.getLong(position++ * Long.BYTES);
        long[][] data = new long[rowCount][colCount];
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                data[i][j] = slice.getLong(position++ * Long.BYTES);
            }
        }
        state.setData(data);
    }
}
