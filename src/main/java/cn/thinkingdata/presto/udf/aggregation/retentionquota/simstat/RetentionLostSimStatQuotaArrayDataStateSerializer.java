/*
 * Converts the simple-stat quota array state to and from one VARBINARY value. serialize flattens
 * the row table, statType and the two quota arrays into fixed 8-byte slots, and deserialize reads
 * the same slots back in the same order to rebuild the data object. The retentionLost width is not
 * stored. Both sides instead rely on the rule that each row's retentionLost array holds 1 + 2M
 * values for M simStat values.
 */
package cn.thinkingdata.presto.udf.aggregation.retentionquota.simstat;

import cn.thinkingdata.presto.udf.aggregation.retention3.simstat.RetentionLostSimStatItem;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.AccumulatorStateSerializer;
import io.trino.spi.type.Type;
import io.trino.spi.type.VarbinaryType;

import java.util.Objects;

public class RetentionLostSimStatQuotaArrayDataStateSerializer
        implements AccumulatorStateSerializer<RetentionLostSimStatQuotaArrayDataState> {
    @Override
    public Type getSerializedType() {
        return VarbinaryType.VARBINARY;
    }

    @Override
    public void serialize(RetentionLostSimStatQuotaArrayDataState state, BlockBuilder out) {
        RetentionLostSimStatQuotaArrayData data = state.getData();
        // A null or empty state is written as SQL null, which deserialize reads back as no data.
        if (data == null || data.getRowCount() == 0) {
            out.appendNull();
            return;
        }

        // Empty data never gets this far, so the first row always exists when widths are taken
        // from it.
        Slice slice = serialize(data);
        VarbinaryType.VARBINARY.writeSlice(out, slice);

    }

    @Override
    public void deserialize(Block block, int index, RetentionLostSimStatQuotaArrayDataState state) {
        // A null cell becomes null data in the state, which matches how serialize writes empty
        // state.
        RetentionLostSimStatQuotaArrayData data = block.isNull(index) ? null : deserialize(VarbinaryType.VARBINARY.getSlice(block, index));
        state.setData(data);
    }

    // slice 序列化, 每个槽位 8 字节
    // format:
    //  4 + (1 + 3M) * N + 2Q 为数据的总数
    //  rowCount | simStatColumnCount | statType | quotaArraySize | rows             | quotaTypes | retentionDays
    //  1        | 1                  | 1        | 1              | (1 + M + M + M) * N | Q          | Q
    //
    // 每行依次为 retentionLost (1 + M + M) 和 simStat (M)
    // M 为 simStatColumnCount
    // N 为 rowCount
    // Q 为 quotaArraySize

    static Slice serialize(RetentionLostSimStatQuotaArrayData input) {
        int rowCount = input.getRowCount();
        RetentionLostSimStatItem[] table = input.getTable();

        // 当rowCount为0时，columnCount为0
        int columnCount = 0;
        int simStatColumnCount = 0;
        // Widths are read from the first row only, and every later row is expected to have the
        // same retentionLost and simStat lengths.
        if (rowCount > 0) {
            columnCount = table[0].getRetentionLost().length;
            simStatColumnCount = table[0].getSimStat().length;
            if (1 + simStatColumnCount * 2 != columnCount) {
                throw new IllegalStateException("bad RetentionLostSimStatItem");
            }
        }

        int quotaArraySize = input.getQuotaTypes().length;

        // There are four header slots, N(1+3M) row slots and 2Q quota slots. For example, N=2, M=1
        // and Q=3 give 4 + 8 + 6 = 18 slots, which is 144 bytes.
        int totalSlots = 3 + rowCount * (columnCount + simStatColumnCount) + 1 + 2 * quotaArraySize;
        Slice slice = Slices.allocate(totalSlots * Long.BYTES);
        int sliceIndex = 0;

        slice.setLong(sliceIndex * Long.BYTES, rowCount);
        sliceIndex++;

        slice.setLong(sliceIndex * Long.BYTES, simStatColumnCount);
        sliceIndex++;

        slice.setLong(sliceIndex * Long.BYTES, input.getStatType());
        sliceIndex++;

        slice.setLong(sliceIndex * Long.BYTES, quotaArraySize);
        sliceIndex++;

        for (int i = 0; i < rowCount; i++) {

            long[] retentionLost = table[i].getRetentionLost();
            for (int j = 0; j < columnCount; j++) {
                slice.setLong(sliceIndex * Long.BYTES, retentionLost[j]);
                sliceIndex++;
            }

            // Doubles take the same 8-byte slots as longs and are written as their raw bit
            // pattern.
            double[] simStat = table[i].getSimStat();
            for (int j = 0; j < simStatColumnCount; j++) {
                slice.setDouble(sliceIndex * Long.BYTES, simStat[j]);
                sliceIndex++;
            }
        }

        // quotaTypes and retentionDays are written as two runs, one after the other, and both are
        // sized by the length of quotaTypes, so retentionDays needs at least that many entries.
        for (int i = 0; i < quotaArraySize; i++) {
            slice.setLong(sliceIndex * Long.BYTES, input.getQuotaTypes()[i]);
            sliceIndex++;
        }

        for (int i = 0; i < quotaArraySize; i++) {
            slice.setLong(sliceIndex * Long.BYTES, input.getRetentionDays()[i]);
            sliceIndex++;
        }

        return slice;
    }

    static RetentionLostSimStatQuotaArrayData deserialize(Slice slice) {
        Objects.requireNonNull(slice, "slice is null");

        int totalSlots = slice.length() / Long.BYTES;

        int sliceIndex = 0;

        // Header counts are stored as longs and are narrowed back to int as they are read.
        int rowCount = (int)slice.getLong(sliceIndex * Long.BYTES);
        sliceIndex++;

        int simStatColumnCount = (int)slice.getLong(sliceIndex * Long.BYTES);
        sliceIndex++;

        // The retentionLost width is rebuilt as 2M + 1, which is the same rule serialize enforces
        // before writing.
        int columnCount = simStatColumnCount * 2 + 1;

        long statType = slice.getLong(sliceIndex * Long.BYTES);
        sliceIndex++;

        int quotaArraySize = (int)slice.getLong(sliceIndex * Long.BYTES);
        sliceIndex++;

        // A slice whose length disagrees with its header counts fails here with an error, before
        // any row is read.
        if (3 + rowCount * (columnCount + simStatColumnCount) + 1 + 2 * quotaArraySize != totalSlots) {
            throw new IllegalStateException("bad RetentionLostSimStatQuotaArrayData");
        }

        RetentionLostSimStatItem[] table = new RetentionLostSimStatItem[rowCount];

        for (int i = 0; i < rowCount; i++) {

            long[] retentionLost = new long[columnCount];
            for (int j = 0; j < columnCount; j++) {
                retentionLost[j] = slice.getLong(sliceIndex * Long.BYTES);
                sliceIndex++;
            }

            double[] simStat = new double[simStatColumnCount];
            for (int j = 0; j < simStatColumnCount; j++) {
                simStat[j] = slice.getDouble(sliceIndex * Long.BYTES);
                sliceIndex++;
            }

            table[i] = new RetentionLostSimStatItem(
                    retentionLost,
                    simStat
            );
        }

        int[] quotaTypes = new int[quotaArraySize];
        for (int i = 0; i < quotaArraySize; i++) {
            // Quota values were widened to long when written and are narrowed back to int here.
            quotaTypes[i] = (int)slice.getLong(sliceIndex * Long.BYTES);
            sliceIndex++;
        }

        int[] retentionDays = new int[quotaArraySize];
        for (int i = 0; i < quotaArraySize; i++) {
            retentionDays[i] = (int)slice.getLong(sliceIndex * Long.BYTES);
            sliceIndex++;
        }

        // The rowCount passed here equals the length of the rebuilt table.
        return new RetentionLostSimStatQuotaArrayData(
                table,
                rowCount,
                statType,
                quotaTypes,
                retentionDays
        );
    }
}
