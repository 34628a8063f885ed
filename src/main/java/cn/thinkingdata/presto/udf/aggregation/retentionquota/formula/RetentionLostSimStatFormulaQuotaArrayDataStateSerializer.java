package cn.thinkingdata.presto.udf.aggregation.retentionquota.formula;

import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostSimStat;
import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostSimStatStateSerializer;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AccumulatorStateSerializer;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarbinaryType;

/**
 * Writes the formula quota data as 8-byte slots: the quota count Q, the Q quota codes, the Q days,
 * then the table in the layout of RetentionLostSimStatStateSerializer. Absent or empty data is
 * written as NULL.
 */
public class RetentionLostSimStatFormulaQuotaArrayDataStateSerializer
        implements AccumulatorStateSerializer<RetentionLostSimStatFormulaQuotaArrayDataState>
{
    @Override
    public Type getSerializedType()
    {
        return VarbinaryType.VARBINARY;
    }

    @Override
    public void serialize(RetentionLostSimStatFormulaQuotaArrayDataState state, BlockBuilder out)
    {
        RetentionLostSimStatFormulaQuotaArrayData data = state.getData();
        if (data == null || data.getRowCount() == 0) {
            out.appendNull();
            return;
        }
        Slice table = RetentionLostSimStatStateSerializer.serialize(data);
        int quotaArraySize = data.getQuotaTypes().length;
        Slice slice = Slices.allocate((1 + 2 * quotaArraySize) * Long.BYTES + table.length());
        int index = 0;
        slice.setLong(index++ * Long.BYTES, quotaArraySize);
        for (int quotaType : data.getQuotaTypes()) {
            slice.setLong(index++ * Long.BYTES, quotaType);
        }
        for (int retentionDay : data.getRetentionDays()) {
            slice.setLong(index++ * Long.BYTES, retentionDay);
        }
        slice.setBytes(index * Long.BYTES, table);
        VarbinaryType.VARBINARY.writeSlice(out, slice);
    }

    @Override
    public void deserialize(Block block, int index, RetentionLostSimStatFormulaQuotaArrayDataState state)
    {
        if (block.isNull(index)) {
            state.setData(null);
            return;
        }
        Slice slice = VarbinaryType.VARBINARY.getSlice(block, index);
        int quotaArraySize = (int) slice.getLong(0);
        int[] quotaTypes = new int[quotaArraySize];
        int[] retentionDays = new int[quotaArraySize];
        for (int i = 0; i < quotaArraySize; i++) {
            quotaTypes[i] = (int) slice.getLong((1 + i) * Long.BYTES);
            retentionDays[i] = (int) slice.getLong((1 + quotaArraySize + i) * Long.BYTES);
        }
        int tableOffset = (1 + 2 * quotaArraySize) * Long.BYTES;
        RetentionLostSimStat data = RetentionLostSimStatStateSerializer.deserialize(
                slice.slice(tableOffset, slice.length() - tableOffset));
        state.setData(new RetentionLostSimStatFormulaQuotaArrayData(
                data.getTable(), data.getRowCount(), data.getStatType(), quotaTypes, retentionDays));
    }
}
