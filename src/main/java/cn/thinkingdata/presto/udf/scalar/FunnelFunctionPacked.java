package cn.thinkingdata.presto.udf.scalar;

import io.trino.spi.block.Block;
import io.trino.spi.function.Description;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.function.TypeParameter;
import io.trino.spi.type.BigintType;
import io.trino.spi.type.MapType;

import java.util.Arrays;

/**
 * Max step functions over the packed values of funnel_packed_time_collect(2), each value being
 * {@code timestamp * 256 + step}; they answer as the map-based {@link FunnelFunction2Old} ones.
 */
public class FunnelFunctionPacked {

    private static final int STEP_BITS = 8;
    private static final int STEP_MASK = (1 << STEP_BITS) - 1;

    private FunnelFunctionPacked() {
    }

    @Description("returns the max step of user's packed event times")
    @ScalarFunction("funnel_max_step_packed")
    @SqlType("bigint")
    public static long maxFunnelStep(
            @SqlType("array(bigint)") Block packedTimes,
            @SqlType("bigint") long windowsGap) {
        return FunnelFunction2Old.maxStep(toMatrix(packedTimes), windowsGap);
    }

    @Description("returns the max step of user's packed event times for each date")
    @ScalarFunction("funnel_max_step_date_packed")
    @SqlType("map(timestamp(3),bigint)")
    public static Block maxFunnelStepForDate(
            @TypeParameter("map(timestamp(3),bigint)") MapType toMapType,
            @SqlType("array(bigint)") Block packedTimes,
            @SqlType("bigint") long windowsGap,
            @SqlType("timestamp(3)") long startTimestamp,
            @SqlType("timestamp(3)") long endTimestamp) {
        return FunnelFunction2Old.maxStepForDate(toMapType, toMatrix(packedTimes), windowsGap, startTimestamp, endTimestamp);
    }

    /**
     * Unpacks the values into per-step sorted timestamps, row i holding step i + 1 and null for a
     * step without events. For example, [t1 * 256 + 1, t2 * 256 + 3] gives [[t1], null, [t2]].
     */
    private static long[][] toMatrix(Block packedTimes) {
        int count = packedTimes.getPositionCount();
        long[] packed = new long[count];
        int[] stepCounts = new int[STEP_MASK + 1];
        int maxStep = 0;
        for (int i = 0; i < count; i++) {
            packed[i] = BigintType.BIGINT.getLong(packedTimes, i);
            int step = (int) (packed[i] & STEP_MASK);
            stepCounts[step]++;
            maxStep = Math.max(maxStep, step);
        }
        long[][] stepTimestamps = new long[maxStep][];
        for (int step = 1; step <= maxStep; step++) {
            if (stepCounts[step] > 0) {
                stepTimestamps[step - 1] = new long[stepCounts[step]];
                stepCounts[step] = 0;
            }
        }
        for (long value : packed) {
            int step = (int) (value & STEP_MASK);
            if (step > 0) {
                stepTimestamps[step - 1][stepCounts[step]++] = value >> STEP_BITS;
            }
        }
        for (long[] timestamps : stepTimestamps) {
            if (timestamps != null) {
                Arrays.sort(timestamps);
            }
        }
        return stepTimestamps;
    }
}
