/*
 * Converts a RetentionLostQuotaArrayData table to and from one varbinary value, so partial
 * aggregation states can move between Trino stages. The encoding is a flat run of 8-byte longs. It
 * starts with three header slots for the row count, column count and quota count, followed by the
 * table row by row, then the quota codes, then the day offsets. Absent or empty data is written as
 * NULL.
 */
package cn.thinkingdata.presto.udf.aggregation.retentionquota;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AccumulatorStateSerializer;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarbinaryType;

import java.util.Objects;

/**
 * long[][] table;
 * int[] quotaTypes;
 * int[] retentionDays;
 */
public class RetentionLostQuotaArrayDataStateSerializer implements AccumulatorStateSerializer<RetentionLostQuotaArrayDataState>
{
    @Override
    public Type getSerializedType()
    {
        return VarbinaryType.VARBINARY;
    }

    @Override
    public void serialize(RetentionLostQuotaArrayDataState state, BlockBuilder out)
    {
        RetentionLostQuotaArrayData retentionLostQuotaArrayData = state.getData();
        // Null data and a zero-row table both serialize to NULL, so an empty table never reaches
        // the byte layout.
        if (retentionLostQuotaArrayData == null || retentionLostQuotaArrayData.getRowCount() == 0) {
            out.appendNull();
        }
        else {
            Slice slice = serialize(retentionLostQuotaArrayData);
            VarbinaryType.VARBINARY.writeSlice(out, slice);
        }
    }

    @Override
    public void deserialize(Block block, int index, RetentionLostQuotaArrayDataState state)
    {
        // A null position, written for absent or empty data, reads back as no data.
        RetentionLostQuotaArrayData retentionLostQuotaArrayData = block.isNull(index) ? null : deserialize(VarbinaryType.VARBINARY.getSlice(block, index));
        state.setData(retentionLostQuotaArrayData);
    }

    /**
     * serialize RetentionLostQuotaArrayData
     *
     * @param input RetentionLostQuotaArrayData
     * @return Slice
     */
    static Slice serialize(RetentionLostQuotaArrayData input)
    {
        int rowCount = input.getRowCount();
        long[][] table = input.getTable();

        // The column count comes only from the first row, so every row must have that length. A
        // shorter row throws while being written, and a longer one is cut off.
        int colCount = 0;
        if (rowCount > 0) {
            // 假定每行元素数相同
            colCount = table[0].length;
        }
        int quotaArraySize = input.getQuotaTypes().length;

        // For example, 2 rows of 9 columns and 3 quotas give 3 + 18 + 6 = 27 slots, which is 216
        // bytes.
        int totalSlots = 3 + (rowCount * colCount) + 2 * quotaArraySize;

        Slice slice = Slices.allocate(totalSlots * Long.BYTES);
        int index = 0;
        // 二维表头信息
        // 第 0 个存放，第一维的大小
        // 第 1 个存放，第二维的大小
        // 第 2 个存放，指标数组的大小
        slice.setLong(index++ * Long.BYTES, rowCount);
        slice.setLong(index++ * Long.BYTES, colCount);
        slice.setLong(index++ * Long.BYTES, quotaArraySize);

        // 以一维的形式存放二维表
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                slice.setLong(index++ * Long.BYTES, table[i][j]);
            }
        }

        // 以一维的形式存放指标唯一id
        for (int i = 0; i < quotaArraySize; i++) {
            slice.setLong(index++ * Long.BYTES, input.getQuotaTypes()[i]);
        }
        for (int i = 0; i < quotaArraySize; i++) {
            slice.setLong(index++ * Long.BYTES, input.getRetentionDays()[i]);
        }
        return slice;
    }

    /**
     * Deserialize the Slice to RetentionLostQuotaArrayData
     *
     * @param slice Slice
     * @return RetentionLostQuotaArrayData
     */
    private RetentionLostQuotaArrayData deserialize(Slice slice)
    {
        Objects.requireNonNull(slice, "slice is null");

        // Integer division ignores any trailing bytes that do not fill a whole slot.
        int totalSlots = slice.length() / Long.BYTES;
        int index = 0;
        int rowCount = (int) slice.getLong(index++ * Long.BYTES);
        int colCount = (int) slice.getLong(index++ * Long.BYTES);
        int quotaArraySize = (int) slice.getLong(index++ * Long.BYTES);
        // Rejects a slice whose header sizes do not match its length. For example, a header
        // claiming 2 rows of 9 columns and 3 quotas needs exactly 27 slots.
        if (rowCount * colCount + quotaArraySize * 2 + 3 != totalSlots) {
            throw new IllegalStateException("bad RetentionLostQuotaArrayData:" + totalSlots);
        }
        long[][] table = new long[rowCount][];
        for (int i = 0; i < rowCount; i++) {
            table[i] = new long[colCount];
            for (int j = 0; j < colCount; j++) {
                table[i][j] = slice.getLong(index++ * Long.BYTES);
            }
        }
        int[] quotaTypes = new int[quotaArraySize];
        for (int i = 0; i < quotaArraySize; i++) {
            quotaTypes[i] = (int) slice.getLong(index++ * Long.BYTES);
        }
        int[] retentionDays = new int[quotaArraySize];
        for (int i = 0; i < quotaArraySize; i++) {
            retentionDays[i] = (int) slice.getLong(index++ * Long.BYTES);
        }
        // Here the row count equals the table length, unlike merged tables, which can carry null
        // trailing slots.
        return new RetentionLostQuotaArrayData(table, rowCount, quotaTypes, retentionDays);
    }
}
