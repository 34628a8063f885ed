/*
 * Holds integer codes that name which statistic to compute: a sum or a per-user average, over each
 * time unit or over the whole period.
 */
package cn.thinkingdata.presto.udf.aggregation.retention3.simstat;

public class StatType
{
    public static final int TIME_UNIT_SUM = 1;              // 单位时间总和
    public static final int TIME_UNIT_AVG_BY_USER = 2;      // 单位时间每个用户平均值
    public static final int TIME_PHASE_SUM = 3;             // 整周期总和
    public static final int TIME_PHASE_AVG_BY_USER = 4;     // 整周期每个用户平均值

    private StatType() {
    }
}
