/*
 * Provides a Trino scalar function that labels each month of a user's login history. One pass over
 * the sorted login timestamps builds counters for each month in a fixed UTC+8 calendar. The same
 * pass also extends the previous month's counters with logins that carry into the next month. A
 * second pass walks from the first login month to the last and gives each month a label from its
 * own counters and the label of the month before it. The result is a map from month start to
 * bigint.
 */
package cn.thinkingdata.presto.udf.custom.topjoy.scalar;

import cn.thinkingdata.presto.udf.util.DateTimes;

import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.Description;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.function.TypeParameter;
import io.trino.spi.type.BigintType;
import io.trino.spi.type.MapType;
import io.trino.spi.type.TimestampType;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTimeZone;
import org.joda.time.chrono.ISOChronology;

public class TopJoyScalarFunctions {
    /**
     * Month boundaries are taken at a fixed +08:00 offset, so each month key is the
     * epoch-millisecond instant of local midnight on the first day of that month.
     */
    private static final ISOChronology isoChronology = ISOChronology.getInstance(DateTimeZone.forOffsetHours(8));
    private static final long ONE_DAY_MS = 3600000 * 24;
    private static final long FIVE_DAY_MS = 3600000 * 24 * 5;
    private static final long FOUR_DAY_MS = 3600000 * 24 * 4;
    private TopJoyScalarFunctions() {}

    @Description("returns the month valid user type")
    @ScalarFunction("topjoy_month_valid_user")
    @SqlType("map(timestamp(3),bigint)")
    public static Block monthValidUserType(@TypeParameter("map(timestamp(3),bigint)") MapType toMapType, @SqlType("array(timestamp(3))") Block sortedDateBlock) {
        // An insertion-ordered map from month start to that month's counters. The input dates must
        // be in ascending order for the chain and five-day checks to work.
        Map<Long,MonthStateDo> monthStateMap = new LinkedHashMap<>();
        int dateCount = sortedDateBlock.getPositionCount();
        long startMonthTime = 0;
        long endMonthTime = 0;
        for (int i=0;i<dateCount;i++) {
            // The timestamp(3) value is read as epoch microseconds and converted to milliseconds
            // before any calendar math.
            long dayTime = DateTimes.microsToMillis(TimestampType.TIMESTAMP_MILLIS.getLong(sortedDateBlock,i));
            long monthTime = isoChronology.monthOfYear().roundFloor(dayTime);
            long lastMonthTime = isoChronology.monthOfYear().add(monthTime,-1);
            // 月最小登录时间
            if (i == 0) { startMonthTime = monthTime; }
            // 月最大登录时间
            else if (i==dateCount-1) { endMonthTime=monthTime; }
            MonthStateDo monthStateDo = monthStateMap.get(monthTime);
            // 如果本月首次登录
            if (monthStateDo == null) {
                monthStateDo = new MonthStateDo();
                monthStateDo.setFirstLoginDayTime(dayTime);
                monthStateDo.setLastSeqLoginDayTime(dayTime);
                monthStateDo.setLoginDays(1);
                monthStateMap.put(monthTime,monthStateDo);
            }
            // 本月第二次登录往后
            else {
                monthStateDo.setLoginDays(monthStateDo.getLoginDays()+1);
                // The consecutive chain grows only when a login lands exactly one day after the
                // chain's current end. A repeated date therefore adds to loginDays but not to the
                // chain.
                if (monthStateDo.getLastSeqLoginDayTime()!=null && dayTime-monthStateDo.getLastSeqLoginDayTime() == ONE_DAY_MS) {
                    monthStateDo.setLastSeqLoginDayTime(dayTime);
                }
                if (dayTime-monthStateDo.getFirstLoginDayTime() >= FIVE_DAY_MS ) {
                    monthStateDo.setAfterFirst5DaysLoginDays(monthStateDo.getAfterFirst5DaysLoginDays()+1);
                }
            }
            // Each login also feeds the previous month's counters, so a streak or five-day window
            // that begins late in one month can be completed by early logins in the next.
            MonthStateDo lastMonthStateDo = monthStateMap.get(lastMonthTime);
            if (lastMonthStateDo != null) {
                if (lastMonthStateDo.getLastSeqLoginDayTime()!=null && dayTime-lastMonthStateDo.getLastSeqLoginDayTime() == ONE_DAY_MS) {
                    lastMonthStateDo.setLastSeqLoginDayTime(dayTime);
                }
                if (dayTime-lastMonthStateDo.getFirstLoginDayTime() >= FIVE_DAY_MS ) {
                    lastMonthStateDo.setAfterFirst5DaysLoginDays(lastMonthStateDo.getAfterFirst5DaysLoginDays()+1);
                }
            }
        }
        int monthIndex = 0;
        Map<Long,Long> resultMap = new LinkedHashMap<>();
        // With empty input both bounds stay at zero, the loop finds no counters, and the result is
        // an empty map.
        for(long currentMonthTime=startMonthTime;currentMonthTime<=endMonthTime;currentMonthTime=isoChronology.monthOfYear().add(currentMonthTime,1)) {
            MonthStateDo monthStateDo = monthStateMap.get(currentMonthTime);
            boolean isMonthNewUser = isMonthNewUser(monthStateDo);
            // The labels are: 1 for a qualifying first month; 3 for a qualifying month that
            // follows an unlabeled month or a -1 month; and, after a positive label, 2 if the
            // month has any login or -1 if it has none. For example, if January qualifies,
            // February has logins, March has none and April qualifies, the labels are 1, 2, -1, 3.
            // Months that match no branch are left out of the map.
            if (monthIndex == 0) {
                if (isMonthNewUser) {
                    resultMap.put(currentMonthTime,1L);
                }
            }
            else {
                long lastMonthTime = isoChronology.monthOfYear().add(currentMonthTime,-1);
                Long lastMonthUserType = resultMap.get(lastMonthTime);
                if (lastMonthUserType == null || lastMonthUserType == -1) {
                    if (isMonthNewUser) {
                        resultMap.put(currentMonthTime,3L);
                    }
                }
                else if (lastMonthUserType >0) {
                    if (monthStateDo == null) {
                        resultMap.put(currentMonthTime,-1L);
                    }
                    else if (monthStateDo.getLoginDays() >=1) {
                        resultMap.put(currentMonthTime,2L);
                    }
                }
            }
            monthIndex++;
        }
        return getBlockFromMap(toMapType,resultMap);
    }

    private static Block getBlockFromMap(MapType toMapType,Map<Long,Long> map) {
        BlockBuilder mapBlockBuilder = toMapType.createBlockBuilder(null, 1);
        // All entries go into one map value, and the finished map is read back from the builder's
        // last position.
        final BlockBuilder blockBuilder = mapBlockBuilder.beginBlockEntry();
        for (Map.Entry<Long,Long> entry: map.entrySet()) {
            // Keys are converted back to microseconds to match the timestamp(3) encoding.
            TimestampType.TIMESTAMP_MILLIS.writeLong(blockBuilder,DateTimes.millisToMicros(entry.getKey()));
            BigintType.BIGINT.writeLong(blockBuilder,entry.getValue());
        }
        mapBlockBuilder.closeEntry();
        return toMapType.getObject(mapBlockBuilder, mapBlockBuilder.getPositionCount() - 1);
    }
    /**
     * A month qualifies if at least two logins fall five or more days after its first login, or if
     * the consecutive chain from the first login spans at least four days. For example, logins on
     * days 1 through 5 give a four-day span and qualify.
     */
    private static boolean isMonthNewUser(MonthStateDo monthStateDo) {
        if (monthStateDo == null) {
            return false;
        }
        // 首次登录5天及以后的登录次数>=2
        if (monthStateDo.getAfterFirst5DaysLoginDays() >=2 ) {
            return true;
        }
        // 从首次登录起的连续登录跨度>=4天
        else if (monthStateDo.getLastSeqLoginDayTime() == null) {
            return false;
        }
        else if (monthStateDo.getLastSeqLoginDayTime() - monthStateDo.getFirstLoginDayTime() >= FOUR_DAY_MS) {
            return true;
        }
        return false;
    }
    /**
     * Counters for one month. The two Long fields stay null until the month's first login sets
     * them, and both Integer counts start at zero.
     */
    private static class MonthStateDo {
        private Long firstLoginDayTime;
        private Long lastSeqLoginDayTime;
        private Integer afterFirst5DaysLoginDays = 0;
        private Integer loginDays = 0;

        public Long getFirstLoginDayTime() {
            return firstLoginDayTime;
        }

        public void setFirstLoginDayTime(Long firstLoginDayTime) {
            this.firstLoginDayTime = firstLoginDayTime;
        }

        public Long getLastSeqLoginDayTime() {
            return lastSeqLoginDayTime;
        }

        public void setLastSeqLoginDayTime(Long lastSeqLoginDayTime) {
            this.lastSeqLoginDayTime = lastSeqLoginDayTime;
        }

        public Integer getAfterFirst5DaysLoginDays() {
            return afterFirst5DaysLoginDays;
        }

        public void setAfterFirst5DaysLoginDays(Integer afterFirst5DaysLoginDays) {
            this.afterFirst5DaysLoginDays = afterFirst5DaysLoginDays;
        }

        public Integer getLoginDays() {
            return loginDays;
        }

        public void setLoginDays(Integer loginDays) {
            this.loginDays = loginDays;
        }
    }
}
