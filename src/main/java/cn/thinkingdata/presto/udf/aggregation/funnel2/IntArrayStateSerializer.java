package cn.thinkingdata.presto.udf.aggregation.funnel2;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AccumulatorStateSerializer;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarbinaryType;

/**
 * Moves an int[] state between stages as one varbinary value of 4-byte ints.
 */
public class IntArrayStateSerializer implements AccumulatorStateSerializer<IntArrayState> {

    @Override
    public Type getSerializedType() {
        return VarbinaryType.VARBINARY;
    }

    @Override
    public void serialize(IntArrayState state, BlockBuilder out) {
        int[] data = state.getData();
        if (data == null) {
            out.appendNull();
        }
        else {
            Slice slice = Slices.allocate(data.length * Integer.BYTES);
            for (int i = 0; i < data.length; i++) {
                slice.setInt(i * Integer.BYTES, data[i]);
            }
            VarbinaryType.VARBINARY.writeSlice(out, slice);
        }
    }

    @Override
    public void deserialize(Block block, int index, IntArrayState state) {
        if (block.isNull(index)) {
            state.setData(null);
            return;
        }
        Slice slice = VarbinaryType.VARBINARY.getSlice(block, index);
        int[] data = new int[slice.length() / Integer.BYTES];
        for (int i = 0; i < data.length; i++) {
            data[i] = slice.getInt(i * Integer.BYTES);
        }
        state.setData(data);
    }
}
