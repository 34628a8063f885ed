/*
 * Converts a RetentionLostSimStat table to and from one varbinary value, so partial aggregation
 * states can move between Trino stages. The encoding is a flat run of 8-byte slots in the manner of
 * RetentionLostSimStatQuotaArrayDataStateSerializer; absent or empty data is written as NULL. The
 * formula serializers reuse the static serialize and deserialize.
 */
package cn.thinkingdata.presto.udf.aggregation.retention3.simstat;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AccumulatorStateSerializer;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarbinaryType;

public class RetentionLostSimStatStateSerializer implements AccumulatorStateSerializer<RetentionLostSimStatState>
{
    @Override
    public Type getSerializedType()
    {
        return VarbinaryType.VARBINARY;
    }

    @Override
    public void serialize(RetentionLostSimStatState state, BlockBuilder out)
    {
        RetentionLostSimStat data = state.getData();
        if (data == null || data.getRowCount() == 0) {
            out.appendNull();
        }
        else {
            VarbinaryType.VARBINARY.writeSlice(out, serialize(data));
        }
    }

    @Override
    public void deserialize(Block block, int index, RetentionLostSimStatState state)
    {
        state.setData(block.isNull(index) ? null : deserialize(VarbinaryType.VARBINARY.getSlice(block, index)));
    }

    // format, 8 bytes a slot:
    //  rowCount | columnCount | simStatColumnCount | statType | rows
    //  1        | 1           | 1                  | 1        | (C + S) * N
    //
    // each row holds retentionLost (C longs) then simStat (S doubles)

    public static Slice serialize(RetentionLostSimStat input)
    {
        int rowCount = input.getRowCount();
        RetentionLostSimStatItem[] table = input.getTable();
        // 假定每行元素数相同
        int columnCount = rowCount > 0 ? table[0].getRetentionLost().length : 0;
        int simStatColumnCount = rowCount > 0 ? table[0].getSimStat().length : 0;

        Slice slice = Slices.allocate((4 + rowCount * (columnCount + simStatColumnCount)) * Long.BYTES);
        int index = 0;
        slice.setLong(index++ * Long.BYTES, rowCount);
        slice.setLong(index++ * Long.BYTES, columnCount);
        slice.setLong(index++ * Long.BYTES, simStatColumnCount);
        slice.setLong(index++ * Long.BYTES, input.getStatType());
        for (int i = 0; i < rowCount; i++) {
            for (long value : table[i].getRetentionLost()) {
                slice.setLong(index++ * Long.BYTES, value);
            }
            for (double value : table[i].getSimStat()) {
                slice.setDouble(index++ * Long.BYTES, value);
            }
        }
        return slice;
    }

    public static RetentionLostSimStat deserialize(Slice slice)
    {
        int index = 0;
        int rowCount = (int) slice.getLong(index++ * Long.BYTES);
        int columnCount = (int) slice.getLong(index++ * Long.BYTES);
        int simStatColumnCount = (int) slice.getLong(index++ * Long.BYTES);
        long statType = slice.getLong(index++ * Long.BYTES);
        if ((4 + rowCount * (columnCount + simStatColumnCount)) * Long.BYTES != slice.length()) {
            throw new IllegalStateException("bad RetentionLostSimStat");
        }

        RetentionLostSimStatItem[] table = new RetentionLostSimStatItem[rowCount];
        for (int i = 0; i < rowCount; i++) {
            long[] retentionLost = new long[columnCount];
            for (int j = 0; j < columnCount; j++) {
                retentionLost[j] = slice.getLong(index++ * Long.BYTES);
            }
            double[] simStat = new double[simStatColumnCount];
            for (int j = 0; j < simStatColumnCount; j++) {
                simStat[j] = slice.getDouble(index++ * Long.BYTES);
            }
            table[i] = new RetentionLostSimStatItem(retentionLost, simStat);
        }
        return new RetentionLostSimStat(table, rowCount, statType);
    }
}
