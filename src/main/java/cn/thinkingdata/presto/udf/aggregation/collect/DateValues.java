/*
 * Pairs a timestamp in epoch microseconds with an array of doubles; the array is kept as passed,
 * without copying.
 */
package cn.thinkingdata.presto.udf.aggregation.collect;

public class DateValues {
    public final long epochMicros;
    public final double[] values;

    public DateValues(long epochMicros, double[] values) {
        this.epochMicros = epochMicros;
        this.values = values;
    }
}
