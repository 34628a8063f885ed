/*
 * Computes how far a user's events get through an ordered funnel. A chain needs one event per step
 * at strictly increasing times, and every later step must come before a deadline set by the step 1
 * event that opened the chain. Both SQL entry points first use toMatrix to turn the
 * step-to-timestamps map into sorted rows. MaxStepFinder then moves one cursor per row, pass after
 * pass, until some row's last timestamp is reached. The per-day variant runs the finder once per
 * UTC day of step 1 events, reusing cursors that only move forward, and packs the results into a
 * map block.
 */
package cn.thinkingdata.presto.udf.scalar;

import cn.thinkingdata.presto.udf.util.DateTimes;

import io.trino.spi.StandardErrorCode;
import io.trino.spi.TrinoException;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.Description;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.function.TypeParameter;
import io.trino.spi.type.BigintType;
import io.trino.spi.type.IntegerType;
import io.trino.spi.type.MapType;
import io.trino.spi.type.TimestampType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.joda.time.DateTimeField;
import org.joda.time.chrono.ISOChronology;

public class FunnelFunction2Old {

    /**
     * Trino short timestamps are epoch microseconds even at precision 3, so one day is added in
     * micros.
     */
    private static final long DAY_GAP_MICROS = TimeUnit.DAYS.toMicros(1);

    private FunnelFunction2Old() {
    }

    @Description("returns the max step of user's event time list map")
    @ScalarFunction("funnel_max_step0")
    @SqlType("bigint")
    public static long maxFunnelStep(
            @SqlType("map(integer,array(timestamp(3)))") Block mapBlock,
            @SqlType("bigint") long windowsGap) {
        // A map block holds keys and values at alternating positions, so the entry count is half
        // the position count.
        int entryCount = mapBlock.getPositionCount() / 2;
        if (entryCount <= 0) {
            return 0;
        }
        return maxStep(toMatrix(mapBlock, entryCount), windowsGap);
    }

    /**
     * The max step of the per-step sorted timestamps, row i holding step i + 1 (null when absent).
     */
    static long maxStep(long[][] eventMap, long windowsGap) {
        // maxKey ends as the last row of the unbroken run of present steps from step 1; a missing
        // step cuts the funnel there.
        int entryCount = eventMap.length;
        int maxKey = -1;
        while (maxKey + 1 < entryCount && eventMap[maxKey + 1] != null) {
            maxKey++;
        }
        // No step 1 gives -1 and returns 0, and step 1 alone gives 1, because the finder needs at
        // least two rows.
        if (maxKey <= 0) {
            return maxKey + 1;
        }
        // user events exist for multiple steps
        int[] positions = new int[maxKey + 1];
        // -1 means no timestamp of that row has been consumed yet; the finder's first move on a
        // row goes to index 0.
        Arrays.fill(positions, -1);
        // find returns a 0-based row index, so 1 is added to report a step number.
        return new MaxStepFinder(eventMap, maxKey, positions, windowsGap).find() + 1;
    }

    @Description("returns the max step of user's event time list map")
    @ScalarFunction("funnel_max_step_date0")
    @SqlType("map(timestamp(3),bigint)")
    public static Block maxFunnelStepForDate(
            @TypeParameter("map(timestamp(3),bigint)") MapType toMapType,
            @SqlType("map(integer,array(timestamp(3)))") Block mapBlock,
            @SqlType("bigint") long windowsGap,
            @SqlType("timestamp(3)") long startTimestamp,
            @SqlType("timestamp(3)") long endTimestamp) {
        int entryCount = mapBlock.getPositionCount() / 2;
        return maxStepForDate(toMapType, toMatrix(mapBlock, entryCount), windowsGap, startTimestamp, endTimestamp);
    }

    /**
     * The max step per day of step 1, over the per-step sorted timestamps, row i holding step i + 1
     * (null when absent); every day from start to end is present, with 0 when it has no step 1.
     */
    static Block maxStepForDate(MapType toMapType, long[][] stepTimestamps, long windowsGap,
                                long startTimestamp, long endTimestamp) {
        // The LinkedHashMap keeps the preset days in ascending order, each starting at 0, so days
        // without a step 1 event still appear.
        Map<Long, Long> resultMap = new LinkedHashMap<>();
        for (long key = startTimestamp; key <= endTimestamp; key += DAY_GAP_MICROS) {
            resultMap.put(key, 0L);
        }
        int entryCount = stepTimestamps.length;
        if (entryCount <= 0) {
            return getBlockFromMap(toMapType, resultMap);
        }

        int maxKey = -1;
        while (maxKey + 1 < entryCount && stepTimestamps[maxKey + 1] != null) {
            maxKey++;
        }
        // When step 1 is absent, every day stays at 0.
        if (maxKey < 0) {
            return getBlockFromMap(toMapType, resultMap);
        }
        int[] positions = new int[maxKey + 1];
        Arrays.fill(positions, -1);
        // Step 1 timestamps are grouped by UTC day; they are sorted, so the groups come out in
        // ascending day order. A day outside start..end is appended after the preset days.
        DateTimeField dateTimeField = ISOChronology.getInstanceUTC().dayOfMonth();
        Map<Long, List<Long>> step0Map = LongStream.of(stepTimestamps[0]).boxed()
                .collect(Collectors.groupingBy(
                        t -> DateTimes.roundFloorMicros(dateTimeField, t),
                        LinkedHashMap::new,
                        Collectors.toList()));
        for (Map.Entry<Long, List<Long>> entry : step0Map.entrySet()) {
            long key = entry.getKey();
            long maxStep;
            // With step 1 alone, every day that has an event gets 1.
            if (maxKey <= 0) {
                maxStep = 1;
            } else {
                long[] step0Timestamps = toPrimitiveArray(entry.getValue());
                // Row 0 is swapped for just this day's timestamps, so each chain must start on
                // this day while later steps may still fall on later days.
                stepTimestamps[0] = step0Timestamps;
                // maxKey only shrinks from day to day: once a step has no timestamp after some
                // day's first start, no later day can reach it either.
                maxKey = adjustStartPositions(stepTimestamps, positions, maxKey);
                // The finder mutates its positions, so it gets a copy; the shared array keeps only
                // the forward moves made by adjustStartPositions.
                int[] copy = Arrays.copyOf(positions, maxKey + 1);
                maxStep = new MaxStepFinder(stepTimestamps, maxKey, copy, windowsGap).find() + 1;
            }
            resultMap.put(key, maxStep);
        }
        return getBlockFromMap(toMapType, resultMap);
    }

    /**
     * Moves each later step's cursor past timestamps at or before the day's first step 1 time,
     * which can never follow it. Example: a row [5, 9, 20] with start 10 ends at index 1. With
     * start 25 that row is used up and the step before it is returned as the new last reachable
     * row.
     */
    private static int adjustStartPositions(long[][] stepTimestamps, int[] positions, int maxKey) {
        long startTime = stepTimestamps[0][0];
        int p;
        int step;
        long[] timestamps;
        for (step = 1; step <= maxKey; step++) {
            timestamps = stepTimestamps[step];
            p = positions[step];
            while (p + 1 < timestamps.length && timestamps[p + 1] <= startTime) {
                p++;
            }
            if (p == timestamps.length - 1) {
                return step - 1;
            }
            positions[step] = p;
        }
        return maxKey;
    }

    private static long[][] toMatrix(@SqlType("map(integer,array(timestamp(3)))") Block mapBlock,
                                     int entryCount) {
        long[][] eventMap = new long[entryCount][];
        for (int i = 0; i < entryCount; i++) {
            // Keys outside 1..entryCount are skipped, so {1:[..], 3:[..]} with two entries keeps
            // only step 1 and gives a max step of 1. A repeated key overwrites the earlier row.
            int step = (int) IntegerType.INTEGER.getLong(mapBlock, 2 * i);
            if (step < 1 || step > entryCount) {
                continue;
            }
            Block arrayBlock = mapBlock.getObject(2 * i + 1, Block.class);
            int arrayCount = arrayBlock.getPositionCount();
            // An empty array leaves its row null, which ends the unbroken run of steps at that
            // row.
            if (arrayCount > 0) {
                long[] timeStampList = new long[arrayCount];
                for (int j = 0; j < arrayCount; j++) {
                    timeStampList[j] = BigintType.BIGINT.getLong(arrayBlock, j);
                }
                // The finder's cursor scans assume each row is in ascending order.
                Arrays.sort(timeStampList);
                eventMap[step - 1] = timeStampList;
            }
        }
        return eventMap;
    }

    private static long[] toPrimitiveArray(List<Long> list) {
        long[] array = new long[list.size()];
        int i = 0;
        for (Long v : list) {
            array[i++] = v;
        }
        return array;
    }

    private static Block getBlockFromMap(MapType toMapType, Map<Long, Long> map) {
        BlockBuilder mapBlockBuilder = toMapType.createBlockBuilder(null, 1);
        // Writes one map value holding every day as a timestamp key and the step as a bigint
        // value, then reads that single map back out of the builder.
        BlockBuilder blockBuilder = mapBlockBuilder.beginBlockEntry();
        for (Map.Entry<Long, Long> entry : map.entrySet()) {
            TimestampType.TIMESTAMP_MILLIS.writeLong(blockBuilder, entry.getKey());
            BigintType.BIGINT.writeLong(blockBuilder, entry.getValue());
        }
        mapBlockBuilder.closeEntry();
        return toMapType.getObject(mapBlockBuilder, mapBlockBuilder.getPositionCount() - 1);
    }

    /**
     * Finds the longest chain by moving one cursor per row. Each pass restarts at step 1's next
     * timestamp, extends forward as far as time order and the deadline allow, then pulls earlier
     * cursors to the latest usable timestamps.
     */
    public static class MaxStepFinder {

        private final long[][] stepTimestamps;
        private final int maxRow;
        private final int[] positions;

        /**
         * Entry i is the exclusive deadline for chains opened by step 1 timestamp i. limitMax is
         * the last entry, which is also the largest because row 0 is sorted and the deadline rule
         * only rises with the start time.
         */
        private final long[] limitFromStep0;
        private final long limitMax;

        /**
         * Set once any row's cursor reaches that row's last timestamp; find stops after the pass
         * in which this happens.
         */
        private boolean visitAnyStepMaxValidTimestamp;

        private int maxStep = -1;
        private int currentStep = -1;

        MaxStepFinder(long[][] stepTimestamps,
                      int maxRow,
                      int[] positions,
                      long windowsGap) {
            this.stepTimestamps = stepTimestamps;
            this.maxRow = maxRow;
            this.positions = positions;

            long[] step0Timestamps = stepTimestamps[0];
            int length = step0Timestamps.length;
            long[] limit = new long[length];
            for (int i = 0; i < length; i++) {
                long startTime = step0Timestamps[i];
                // A positive gap is given in milliseconds and added to the start. For example, a
                // gap of 60000 gives a deadline 60000000 micros later. -1 sets the deadline to the
                // end of the start's UTC day, and every other value is rejected.
                if (windowsGap > 0) {
                    limit[i] = startTime + DateTimes.millisToMicros(windowsGap);
                } else if (windowsGap == -1) {
                    long startTimeTruncDay = ISOChronology.getInstanceUTC().dayOfMonth()
                            .roundFloor(DateTimes.microsToMillis(startTime));
                    limit[i] = DateTimes.millisToMicros(startTimeTruncDay) + DAY_GAP_MICROS;
                } else {
                    throw new TrinoException(StandardErrorCode.INVALID_FUNCTION_ARGUMENT, "window gap: " + windowsGap + " is not a valid number");
                }
            }
            this.limitFromStep0 = limit;
            this.limitMax = limit[length - 1];
        }

        int find() {
            // Each pass resets currentStep so that advanceStep begins again at row 0, moving step
            // 1 to its next timestamp.
            while (!visitAnyStepMaxValidTimestamp) {
                currentStep = -1;
                while (advanceStep()) {
                    adjustPrevious(currentStep);
                }
            }
            return maxStep;
        }

        /**
         * Find the next valid timestamp from currentStep to the max step
         *
         * @return is there a valid timestamp for currentStep  + 1
         */
        boolean advanceStep() {
            int step = currentStep + 1;
            if (step > maxRow) {
                return false;
            }
            long[] timestamps = stepTimestamps[step];
            int p = positions[step];
            // A row whose cursor is already on its last timestamp would have ended the search, so
            // reaching here with one means the pass loop kept going wrongly.
            if (p >= timestamps.length - 1) {
                throw new IllegalStateException("already visited the max timestamp of step " + step);
            }
            int np;
            if (step > 0) {
                long currentTimestamp = stepTimestamps[currentStep][positions[currentStep]];
                int maxLe = p;
                // Timestamps at or before the previous step's chosen time cannot follow it, so the
                // cursor skips them.
                while (maxLe + 1 < timestamps.length && timestamps[maxLe + 1] <= currentTimestamp) {
                    maxLe++;
                }
                positions[step] = maxLe;
                if (maxLe == timestamps.length - 1) {
                    visitAnyStepMaxValidTimestamp = true;
                    np = maxLe;
                } else {
                    // The next timestamp joins the chain only if it is before the deadline of the
                    // step 1 event currently chosen.
                    long limit0 = limitFromStep0[positions[0]];
                    long timestamp = timestamps[maxLe + 1];
                    if (timestamp < limit0) {
                        np = maxLe + 1;
                    } else {
                        np = maxLe;
                        // Past even the latest step 1 deadline, this timestamp can never join a
                        // chain, so the search ends.
                        if (timestamp >= limitMax) {
                            visitAnyStepMaxValidTimestamp = true;
                        }
                    }
                }
            } else {
                np = p + 1;
            }

            // Only a real move forward counts: the step becomes current and may raise maxStep.
            // Otherwise the pass stops at this step.
            if (np > positions[step]) {
                currentStep = step;
                positions[step] = np;
                if (np == timestamps.length - 1) {
                    visitAnyStepMaxValidTimestamp = true;
                }
                if (maxStep < step) {
                    maxStep = step;
                }
                return true;
            }
            return false;
        }

        /**
         * Find the max previous timestamp for currentStep, if exists, adjust its position
         * and judge if it's possible to adjust its previous one to generate a larger chain.
         *
         * @param step the step to be adjusted
         */
        void adjustPrevious(int step) {
            int pStep;
            int pStepIndex;
            // Walks backward from the newest step, moving each earlier cursor to the latest
            // timestamp still strictly before its successor. A later step 1 start gives a later
            // deadline for the next pass. The walk stops at the first cursor that cannot move.
            while (step > 0) {
                long time = stepTimestamps[step][positions[step]];
                pStep = step - 1;
                long[] pStepTimestamps = stepTimestamps[pStep];
                pStepIndex = positions[pStep];
                while (pStepIndex + 1 < pStepTimestamps.length && pStepTimestamps[pStepIndex + 1] < time) {
                    pStepIndex++;
                }
                if (pStepIndex <= positions[pStep]) {
                    break;
                }
                positions[pStep] = pStepIndex;
                if (pStepIndex == pStepTimestamps.length - 1) {
                    visitAnyStepMaxValidTimestamp = true;
                }
                step = pStep;
            }
        }

    }

}
