/*
 * Five constants naming kinds of date range; no fields or methods.
 */
package cn.thinkingdata.presto.udf.scalar;

public enum RangeType {

    LAST_DAYS,

    RECENT_DAYS,

    THIS_WEEK,

    THIS_MONTH,

    TIME_RANGE

}
