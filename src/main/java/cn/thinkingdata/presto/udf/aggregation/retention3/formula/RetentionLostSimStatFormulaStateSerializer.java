package cn.thinkingdata.presto.udf.aggregation.retention3.formula;

import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostSimStat;
import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostSimStatStateSerializer;

import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AccumulatorStateSerializer;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarbinaryType;

/**
 * Writes a RetentionLostSimStatFormula in the layout of RetentionLostSimStatStateSerializer;
 * absent or empty data is written as NULL.
 */
public class RetentionLostSimStatFormulaStateSerializer
        implements AccumulatorStateSerializer<RetentionLostSimStatFormulaState> {

    @Override
    public Type getSerializedType() {
        return VarbinaryType.VARBINARY;
    }

    @Override
    public void serialize(RetentionLostSimStatFormulaState state, BlockBuilder out) {
        RetentionLostSimStatFormula data = state.getData();
        if (data == null || data.getRowCount() == 0) {
            out.appendNull();
        } else {
            VarbinaryType.VARBINARY.writeSlice(out, RetentionLostSimStatStateSerializer.serialize(data));
        }
    }

    @Override
    public void deserialize(Block block, int index, RetentionLostSimStatFormulaState state) {
        if (block.isNull(index)) {
            state.setData(null);
            return;
        }
        RetentionLostSimStat data = RetentionLostSimStatStateSerializer.deserialize(VarbinaryType.VARBINARY.getSlice(block, index));
        state.setData(new RetentionLostSimStatFormula(data.getTable(), data.getRowCount(), data.getStatType()));
    }
}
