package cn.thinkingdata.presto.udf.scalar;

import cn.thinkingdata.presto.udf.aggregation.interval.IntervalUtils;

import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.Description;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.function.TypeParameter;
import io.trino.spi.type.BooleanType;
import io.trino.spi.type.MapType;
import io.trino.spi.type.TimestampType;
import io.trino.spi.type.VarcharType;

import java.util.ArrayList;
import java.util.List;

/**
 * Scalar form of {@code interval_agg_grouped} over events already collected with
 * {@code array_agg(row(time, is_initial, is_target, group))}.
 */
public class IntervalFunctionGrouped
{
    private IntervalFunctionGrouped() {}

    @Description("returns the intervals from initial to target events by group of the initial event")
    @ScalarFunction("interval_grouped")
    @SqlType("map(varchar,array(bigint))")
    public static Block intervalGrouped(
            @TypeParameter("map(varchar,array(bigint))") MapType toMapType,
            @SqlType("array(row(timestamp(3),boolean,boolean,varchar))") Block eventArrayBlock)
    {
        List<IntervalUtils.Event> events = new ArrayList<>();
        for (int i = 0; i < eventArrayBlock.getPositionCount(); i++) {
            if (eventArrayBlock.isNull(i)) {
                continue;
            }
            Block row = eventArrayBlock.getObject(i, Block.class);
            // Like the aggregation, which never sees a row with a null argument, such an event is
            // left out.
            if (row.isNull(0) || row.isNull(1) || row.isNull(2) || row.isNull(3)) {
                continue;
            }
            events.add(new IntervalUtils.Event(
                    TimestampType.TIMESTAMP_MILLIS.getLong(row, 0),
                    BooleanType.BOOLEAN.getBoolean(row, 1),
                    BooleanType.BOOLEAN.getBoolean(row, 2),
                    VarcharType.VARCHAR.getSlice(row, 3)));
        }

        BlockBuilder mapBlockBuilder = toMapType.createBlockBuilder(null, 1);
        IntervalUtils.writeGroupedIntervals(events, mapBlockBuilder.beginBlockEntry());
        mapBlockBuilder.closeEntry();
        return toMapType.getObject(mapBlockBuilder, mapBlockBuilder.getPositionCount() - 1);
    }
}
