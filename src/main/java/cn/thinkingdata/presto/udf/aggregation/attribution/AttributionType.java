package cn.thinkingdata.presto.udf.aggregation.attribution;

/**
 * Attribution model codes read from the attributionType header: 1 is first-touch, 2 is last-touch
 * and 3 is linear.
 */
public abstract class AttributionType
{
    public static final int FIRST = 1;
    public static final int LAST = 2;
    public static final int LINEAR = 3;
}
