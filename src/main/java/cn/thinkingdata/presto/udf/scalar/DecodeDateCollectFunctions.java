/*
 * Scalar SQL functions that decode varbinary blobs from the collect aggregations' deserializers
 * into Trino values: a timestamp array, a timestamp-to-double map, or a timestamp-to-double-array
 * map. Each function passes the slice to the matching deserialize method and writes the decoded
 * epoch-microsecond keys as timestamp(3), whose short form stores microseconds since the epoch.
 * The map variants get their concrete MapType from the engine through @TypeParameter and build
 * exactly one map in a builder sized for one entry.
 */
package cn.thinkingdata.presto.udf.scalar;

import cn.thinkingdata.presto.udf.aggregation.collect.DateSet;
import cn.thinkingdata.presto.udf.aggregation.collect.DateValue;
import cn.thinkingdata.presto.udf.aggregation.collect.DateValueArrayCollectFunction;
import cn.thinkingdata.presto.udf.aggregation.collect.DateValueCollectFunction;
import cn.thinkingdata.presto.udf.aggregation.collect.DateValues;

import io.airlift.slice.Slice;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.block.LongArrayBlock;
import io.trino.spi.block.LongArrayBlockBuilder;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.function.TypeParameter;
import io.trino.spi.type.DoubleType;
import io.trino.spi.type.MapType;
import io.trino.spi.type.TimestampType;
import io.trino.spi.type.Type;

import java.util.Optional;

public class DecodeDateCollectFunctions
{
    private DecodeDateCollectFunctions() {}

    @ScalarFunction("ta_decode_date_collect")
    @SqlType("array(timestamp(3))")
    public static Block decodeDateCollect(@SqlType("varbinary") Slice slice)
    {
        long[] micros = DateSet.deserialize(slice).toEpochMicrosArray();
        // Optional.empty() means there is no null mask, so no element is null; the micros array
        // becomes the block's values directly.
        return new LongArrayBlock(micros.length, Optional.empty(), micros);
    }

    @ScalarFunction("ta_decode_date_value_collect")
    @SqlType("map(timestamp(3), double)")
    public static Block decodeDateValueCollect(@TypeParameter("map(timestamp(3),double)") MapType toMapType, @SqlType("varbinary") Slice slice)
    {
        DateValue[] dateValues = DateValueCollectFunction.deserialize(slice);

        BlockBuilder mapBlockBuilder = toMapType.createBlockBuilder(null, 1);
        BlockBuilder blockBuilder = mapBlockBuilder.beginBlockEntry();

        // For each pair the key must be written before its value, because the map entry pairs
        // consecutive positions; swapping the order would misalign keys and values.
        for (DateValue entry : dateValues) {
            TimestampType.TIMESTAMP_MILLIS.writeLong(blockBuilder, entry.epochMicros);
            DoubleType.DOUBLE.writeDouble(blockBuilder, entry.value);
        }
        mapBlockBuilder.closeEntry();
        // The builder holds one map, so the last position is position zero, and getObject returns
        // that map as a block.
        return toMapType.getObject(mapBlockBuilder, mapBlockBuilder.getPositionCount() - 1);
    }

    @ScalarFunction("ta_decode_date_value_array_collect")
    @SqlType("map(timestamp(3), array(double))")
    public static Block decodeDateValueArrayCollect(@TypeParameter("map(timestamp(3),array(double))") MapType toMapType, @SqlType("varbinary") Slice slice, @SqlType("integer") long arrayLength)
    {
        // arrayLength is forwarded unchanged to the deserializer; this method does not compare it
        // with the decoded arrays.
        DateValues[] array = DateValueArrayCollectFunction.deserialize(slice, arrayLength);
        Type valueType = toMapType.getValueType();
        BlockBuilder mapBlockBuilder = toMapType.createBlockBuilder(null, 1);
        BlockBuilder singleMapBuilder = mapBlockBuilder.beginBlockEntry();
        for (DateValues entry : array) {
            TimestampType.TIMESTAMP_MILLIS.writeLong(singleMapBuilder, entry.epochMicros);
            double[] values = entry.values;
            // DOUBLE stores each value as its long bit pattern, which is why a long-array builder
            // can hold the elements.
            LongArrayBlockBuilder builder = new LongArrayBlockBuilder(null, values.length);
            for (double value : values) {
                DoubleType.DOUBLE.writeDouble(builder, value);
            }
            valueType.writeObject(singleMapBuilder, builder.build());
        }
        mapBlockBuilder.closeEntry();
        return toMapType.getObject(mapBlockBuilder, mapBlockBuilder.getPositionCount() - 1);
    }
}
