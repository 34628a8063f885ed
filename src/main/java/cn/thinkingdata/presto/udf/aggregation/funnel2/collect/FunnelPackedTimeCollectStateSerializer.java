package cn.thinkingdata.presto.udf.aggregation.funnel2.collect;

import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AccumulatorStateSerializer;
import io.trino.spi.type.ArrayType;
import io.trino.spi.type.BigintType;
import io.trino.spi.type.Type;

/**
 * Moves the collected packed values between stages as one array(bigint), in the order written.
 */
public class FunnelPackedTimeCollectStateSerializer
        implements AccumulatorStateSerializer<FunnelPackedTimeCollectState> {
    private static final ArrayType ARRAY_TYPE = new ArrayType(BigintType.BIGINT);

    @Override
    public Type getSerializedType() {
        return ARRAY_TYPE;
    }

    @Override
    public void serialize(FunnelPackedTimeCollectState state, BlockBuilder out) {
        BlockBuilder data = state.getData();
        if (data == null) {
            out.appendNull();
        }
        else {
            BlockBuilder arrayBuilder = out.beginBlockEntry();
            for (int i = 0; i < data.getPositionCount(); i++) {
                BigintType.BIGINT.writeLong(arrayBuilder, BigintType.BIGINT.getLong(data, i));
            }
            out.closeEntry();
        }
    }

    @Override
    public void deserialize(Block block, int index, FunnelPackedTimeCollectState state) {
        if (block.isNull(index)) {
            state.setData(null);
            return;
        }
        Block array = ARRAY_TYPE.getObject(block, index);
        BlockBuilder data = BigintType.BIGINT.createBlockBuilder(null, array.getPositionCount());
        for (int i = 0; i < array.getPositionCount(); i++) {
            BigintType.BIGINT.writeLong(data, BigintType.BIGINT.getLong(array, i));
        }
        state.setData(data);
    }
}
