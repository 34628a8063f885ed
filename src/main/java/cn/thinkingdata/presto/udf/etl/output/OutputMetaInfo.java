/*
 * Holds output metadata: two lists of typed properties and two lists of event-to-property
 * bindings. The constructor fills them once, and the getters are serialized by fastjson under the
 * snake_case keys given by @JSONField, such as user_properties, rather than under the Java field
 * names.
 */
package cn.thinkingdata.presto.udf.etl.output;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class OutputMetaInfo
{
    // begin json field
    private final List<TaProperty> userProperties;
    private final List<TaProperty> eventProperties;
    private final List<TaEventPropertyBinding> eventPropertyBindings;
    private final List<TaEventPropertyBinding> updateEventPropertyBindings;
    // end json field

    public OutputMetaInfo(final List<TaProperty> userProperties, final List<TaProperty> eventProperties, final List<TaEventPropertyBinding> eventPropertyBindings,
            final List<TaEventPropertyBinding> updateEventPropertyBindings)
    {
        // The lists are stored exactly as passed, with no copy or null check, so a caller that
        // later changes a list also changes what gets serialized.
        this.userProperties = userProperties;
        this.eventProperties = eventProperties;
        this.eventPropertyBindings = eventPropertyBindings;
        this.updateEventPropertyBindings = updateEventPropertyBindings;
    }

    @JSONField(name = "user_properties")
    public List<TaProperty> getUserProperties()
    {
        return userProperties;
    }

    @JSONField(name = "event_properties")
    public List<TaProperty> getEventProperties()
    {
        return eventProperties;
    }

    @JSONField(name = "event_property_bindings")
    public List<TaEventPropertyBinding> getEventPropertyBindings()
    {
        return eventPropertyBindings;
    }

    @JSONField(name = "update_event_property_bindings")
    public List<TaEventPropertyBinding> getUpdateEventPropertyBindings()
    {
        return updateEventPropertyBindings;
    }
}
