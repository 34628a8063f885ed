/*
 * Gathers the long constants RETENTION, LOST, SIM_STAT and SIM_ORIGIN_STAT in a class that cannot
 * be instantiated.
 */
package cn.thinkingdata.presto.udf.aggregation.retention3;

public class RetentionType {

    public static final long RETENTION = 0;
    public static final long LOST = 1;
    public static final long SIM_STAT = 2;
    public static final long SIM_ORIGIN_STAT = 202;

    private RetentionType() {
    }


}
