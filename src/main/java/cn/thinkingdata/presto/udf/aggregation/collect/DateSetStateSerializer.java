package cn.thinkingdata.presto.udf.aggregation.collect;

import io.airlift.slice.Slice;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AccumulatorStateSerializer;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarbinaryType;

/**
 * Moves a date set between stages as one varbinary value in the {@link DateSet#serialize()} form.
 */
public class DateSetStateSerializer implements AccumulatorStateSerializer<DateSetState> {
    @Override
    public Type getSerializedType() {
        return VarbinaryType.VARBINARY;
    }

    @Override
    public void serialize(DateSetState state, BlockBuilder out) {
        DateSet data = state.getData();
        if (data == null) {
            out.appendNull();
        } else {
            VarbinaryType.VARBINARY.writeSlice(out, data.serialize());
        }
    }

    @Override
    public void deserialize(Block block, int index, DateSetState state) {
        Slice slice = VarbinaryType.VARBINARY.getSlice(block, index);
        state.setData(DateSet.deserialize(slice));
    }
}
