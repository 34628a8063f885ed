package cn.thinkingdata.presto.udf.etl;

import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AccumulatorStateSerializer;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarbinaryType;

/**
 * Moves a MetaInfo state between stages as one varbinary value holding its JSON.
 */
public class MetaInfoStateSerializer
        implements AccumulatorStateSerializer<MetaInfoState>
{
    @Override
    public Type getSerializedType()
    {
        return VarbinaryType.VARBINARY;
    }

    @Override
    public void serialize(MetaInfoState state, BlockBuilder out)
    {
        MetaInfo metaInfo = state.getData();
        if (metaInfo == null) {
            out.appendNull();
        }
        else {
            VarbinaryType.VARBINARY.writeSlice(out, metaInfo.serialize());
        }
    }

    @Override
    public void deserialize(Block block, int index, MetaInfoState state)
    {
        state.setData(MetaInfo.deserialize(VarbinaryType.VARBINARY.getSlice(block, index)));
    }
}
