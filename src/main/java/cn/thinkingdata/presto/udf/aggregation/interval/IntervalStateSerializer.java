package cn.thinkingdata.presto.udf.aggregation.interval;

import io.airlift.slice.DynamicSliceOutput;
import io.airlift.slice.Slice;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AccumulatorStateSerializer;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarbinaryType;

/**
 * Moves an interval state between stages as one varbinary value holding the bytes written so far.
 */
public class IntervalStateSerializer implements AccumulatorStateSerializer<IntervalState> {
    @Override
    public Type getSerializedType() {
        return VarbinaryType.VARBINARY;
    }

    @Override
    public void serialize(IntervalState state, BlockBuilder out) {
        DynamicSliceOutput data = state.getData();
        if (data == null) {
            out.appendNull();
        } else {
            VarbinaryType.VARBINARY.writeSlice(out, data.slice());
        }
    }

    @Override
    public void deserialize(Block block, int index, IntervalState state) {
        Slice slice = VarbinaryType.VARBINARY.getSlice(block, index);
        DynamicSliceOutput output = new DynamicSliceOutput(slice.length());
        output.writeBytes(slice);
        state.setData(output);
    }
}
