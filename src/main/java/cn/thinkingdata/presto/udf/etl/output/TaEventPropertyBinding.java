/*
 * Pairs one event name with the names of the properties bound to it, serialized by fastjson as an
 * object with event and properties keys; the list is kept as the caller passed it.
 */
package cn.thinkingdata.presto.udf.etl.output;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class TaEventPropertyBinding
{
    // begin json field
    private final String event;
    private final List<String> properties;
    // end json field

    public TaEventPropertyBinding(final String event, final List<String> properties)
    {
        this.event = event;
        this.properties = properties;
    }

    @JSONField(name = "event")
    public String getEvent()
    {
        return event;
    }

    @JSONField(name = "properties")
    public List<String> getProperties()
    {
        return properties;
    }
}
