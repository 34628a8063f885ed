package cn.thinkingdata.presto.udf.aggregation.attribution;

/**
 * Event type codes compared with the eventType column: 1 marks a source event and 3 marks a target
 * event.
 */
public abstract class AttributionEventType
{
    public static final int TARGET_EVENT = 3;
    public static final int SOURCE_EVENT = 1;
}
