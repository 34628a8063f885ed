/*
 * Collects experimental Trino scalar functions over timestamps and maps. server_time_array_delete
 * filters a timestamp array against its first element. test sorts and prints the bigint arrays
 * stored as map values and returns the entry count. test2 builds a map of day-spaced timestamp
 * keys with zero values through getBlockFromMap, and ta_test_sleep sleeps for a duration given as
 * an amount and a unit. The functions share no state.
 */
package cn.thinkingdata.presto.udf.scalar;

import cn.thinkingdata.presto.udf.util.ChronologyUtil;

import com.google.common.collect.Lists;

import io.airlift.slice.Slice;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.Description;
import io.trino.spi.function.LiteralParameters;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.function.TypeParameter;
import io.trino.spi.function.TypeParameters;
import io.trino.spi.type.BigintType;
import io.trino.spi.type.MapType;
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.TimestampType;
import io.trino.spi.type.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.chrono.ISOChronology;

public class TestFunction {
    private TestFunction() {
    }

    /**
     * The builder itself is returned as the result block.
     */
    @Description("test")
    @ScalarFunction("server_time_array_delete")
    @SqlType("array(timestamp(3))")
    public static Block serverTimeArrayDelete(
            @SqlType("array(timestamp(3))") Block arrayBlock) {
        BlockBuilder resultBlockBuilder = TimestampType.TIMESTAMP_MILLIS.createBlockBuilder(null, 1, 8);
        int size = arrayBlock.getPositionCount();

        // An empty input array comes back empty; otherwise the first element is always kept.
        if (size == 0) {
            return resultBlockBuilder;
        }
        long firstTime = TimestampType.TIMESTAMP_MILLIS.getLong(arrayBlock, 0);
        TimestampType.TIMESTAMP_MILLIS.writeLong(resultBlockBuilder, firstTime);
        for (int i = 1; i < size; i++) {
            long serverTimestamp =  TimestampType.TIMESTAMP_MILLIS.getLong(arrayBlock, i);
            // Gaps are measured from the first element, not the previous one, so earlier
            // timestamps have negative gaps and are always kept. With a first value of 0,
            // 299_999_999 is kept and 300_000_000 is dropped.
            long gap =  serverTimestamp - firstTime;
            // keep entries within five minutes (in microseconds) of the first one
            if (gap < 5 * 60 * 1000 * 1000L) {
                TimestampType.TIMESTAMP_MILLIS.writeLong(resultBlockBuilder, serverTimestamp);
            }
        }
        return resultBlockBuilder;
    }

    /**
     * Reads every map value as an array of bigint, whatever V is declared as.
     */
    @Description("returns the max step of user's event time list map")
    @ScalarFunction("test")
    @TypeParameters({@TypeParameter("K"), @TypeParameter("V")})
    @SqlType(StandardTypes.BIGINT)
    public static long test(@TypeParameter("V") Type valueType,@SqlType("map(K,V)") Block mapBlock) {

        // A single map's block stores keys and values interleaved, so a map with 3 entries has 6
        // positions and the value of entry i sits at 2*i+1.
        int entryCount = mapBlock.getPositionCount() / 2;
        List<List<Long>> eventList = Lists.newArrayListWithCapacity(entryCount);
        for (int i = 0; i < entryCount; i++) {
            Block arrayBlock = mapBlock.getObject(2 * i + 1, Block.class);
            List<Long> timeStampList = new ArrayList<>();
            int arrayCount = arrayBlock.getPositionCount();
            for (int j = 0; j < arrayCount; j++) {
                timeStampList.add(BigintType.BIGINT.getLong(arrayBlock, j));
            }
            Collections.sort(timeStampList);
            eventList.add(timeStampList);
        }
        for(List<Long> list : eventList){
            System.out.println(list);
        }

        return  eventList.size();
    }


    @Description("returns the max step of user's event time list map")
    @ScalarFunction("test2")
    @TypeParameters({@TypeParameter("FK"), @TypeParameter("FV")})
    @SqlType("map(bigint,bigint)")
    public static Block test2(
            @TypeParameter("map(bigint,bigint)") MapType mapType,
            @SqlType("map(FK,FV)") Block mapBlock,
            @SqlType(StandardTypes.BIGINT)  long windowsGap,
            @SqlType("timestamp(3)") long startTimestamp,
            @SqlType("timestamp(3)") long endTimestamp) {

        Map<Long , Long> resultMap = new LinkedHashMap<>();

        // Keys run from start to end inclusive, in steps of one day in microseconds, the unit of
        // timestamp(3) values. For example, start 0 and end 172_800_000_000 give keys 0,
        // 86_400_000_000 and 172_800_000_000, and a start after end gives an empty map.
        // LinkedHashMap keeps the keys in ascending insertion order.
        for (long key = startTimestamp ; key <= endTimestamp; key+= TimeUnit.DAYS.toMicros(1)){
            resultMap.put(key, 0L);
        }

        return getBlockFromMap(mapType, resultMap);
    }



    /**
     * Marked non-deterministic so the engine does not treat repeated calls as interchangeable.
     */
    @Description("Sleep for a duration then return 0")
    @ScalarFunction(value = "ta_test_sleep", deterministic = false)
    @LiteralParameters("x")
    @SqlType(StandardTypes.BIGINT)
    public static long testSleep(@SqlType(StandardTypes.BIGINT) long value, @SqlType("varchar(x)") Slice unit) {
        String unitString = unit.toStringUtf8().toLowerCase(Locale.ENGLISH);
        // The unit names a chronology field whose duration field converts the amount to
        // milliseconds. For a unit whose duration is one second, a value of 2 gives 2000.
        long millis = ChronologyUtil.getTimestampField(ISOChronology.getInstanceUTC(), unitString).getDurationField().getMillis(value);

        long start = System.currentTimeMillis();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Returns the measured elapsed milliseconds, which can exceed the requested duration.
        return System.currentTimeMillis() - start;
    }

    /**
     * Wraps the pairs as the single entry of a fresh map block. beginBlockEntry opens the entry,
     * keys and values are written alternately, and closeEntry seals it. getObject on the last
     * position then reads the finished map back as a Block.
     */
    private static Block getBlockFromMap(MapType toMapType, Map<Long , Long> map) {
        BlockBuilder mapBlockBuilder = toMapType.createBlockBuilder(null, 1);
        BlockBuilder blockBuilder = mapBlockBuilder.beginBlockEntry();
        for (Map.Entry<Long , Long>  entry : map.entrySet()) {
            BigintType.BIGINT.writeLong(blockBuilder, entry.getKey());
            BigintType.BIGINT.writeLong(blockBuilder, entry.getValue());
        }
        mapBlockBuilder.closeEntry();
        return toMapType.getObject(mapBlockBuilder, mapBlockBuilder.getPositionCount() - 1);
    }
}
