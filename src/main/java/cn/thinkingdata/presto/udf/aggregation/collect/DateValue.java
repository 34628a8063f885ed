/*
 * Immutable pair of a timestamp in epoch microseconds and one double value.
 */
package cn.thinkingdata.presto.udf.aggregation.collect;

public class DateValue {
    public final long epochMicros;
    public final double value;

    public DateValue(long epochMicros, double value) {
        this.epochMicros = epochMicros;
        this.value = value;
    }
}
