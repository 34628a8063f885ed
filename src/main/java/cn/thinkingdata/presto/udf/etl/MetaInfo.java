/*
 * Accumulates an inferred property schema: user property types, event property types, and, per
 * event name, the property names seen on TRACK records and, separately, on other event kinds.
 * addProperty feeds it one property at a time and combine merges another instance into this one.
 * In both paths, conflicting types for a name collapse to STRING. The instance moves between
 * aggregation stages as fastjson text through serialize and deserialize, and toOutputJsonString
 * renders the final result as lists.
 */
package cn.thinkingdata.presto.udf.etl;

import cn.thinkingdata.presto.udf.etl.output.OutputMetaInfo;
import cn.thinkingdata.presto.udf.etl.output.TaEventPropertyBinding;
import cn.thinkingdata.presto.udf.etl.output.TaProperty;

import com.alibaba.fastjson.JSON;

import io.airlift.slice.SizeOf;
import io.airlift.slice.Slice;
import io.airlift.slice.Slices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.openjdk.jol.info.ClassLayout;

import static io.airlift.slice.SizeOf.estimatedSizeOf;

public class MetaInfo
{
    /**
     * Shallow object size from JOL, used as the base of estimateMemorySize.
     */
    private static final long INSTANCE_SIZE = ClassLayout.parseClass(MetaInfo.class).instanceSize();

    protected Map<String, TaType> userProperties = new HashMap<>();
    protected Map<String, TaType> eventProperties = new HashMap<>();
    /**
     * Maps each event name to its property names for TRACK records; updateEventPropsMapping holds
     * the same for every other event kind.
     */
    protected Map<String, Set<String>> eventPropsMapping = new HashMap<>();
    protected Map<String, Set<String>> updateEventPropsMapping = new HashMap<>();

    public Map<String, TaType> getUserProperties()
    {
        return userProperties;
    }

    public void setUserProperties(Map<String, TaType> userProperties)
    {
        this.userProperties = userProperties;
    }

    public Map<String, TaType> getEventProperties()
    {
        return eventProperties;
    }

    public void setEventProperties(Map<String, TaType> eventProperties)
    {
        this.eventProperties = eventProperties;
    }

    public Map<String, Set<String>> getEventPropsMapping()
    {
        return eventPropsMapping;
    }

    public void setEventPropsMapping(Map<String, Set<String>> eventPropsMapping)
    {
        this.eventPropsMapping = eventPropsMapping;
    }

    public Map<String, Set<String>> getUpdateEventPropsMapping()
    {
        return updateEventPropsMapping;
    }

    public void setUpdateEventPropsMapping(Map<String, Set<String>> updateEventPropsMapping)
    {
        this.updateEventPropsMapping = updateEventPropsMapping;
    }

    /**
     * Adds estimates for the four maps to the shallow size, counting each TaType value as an
     * 8-byte reference and each set by its string contents; a null map adds nothing. The long
     * total is narrowed to int.
     */
    int estimateMemorySize()
    {
        long n = INSTANCE_SIZE;
        if (userProperties != null) {
            n += estimatedSizeOf(userProperties, SizeOf::estimatedSizeOf, t -> 8L);
        }
        if (eventProperties != null) {
            n += estimatedSizeOf(eventProperties, SizeOf::estimatedSizeOf, t -> 8L);
        }
        if (eventPropsMapping != null) {
            n += estimatedSizeOf(eventPropsMapping, SizeOf::estimatedSizeOf, set -> estimatedSizeOf(set, SizeOf::estimatedSizeOf));
        }
        if (updateEventPropsMapping != null) {
            n += estimatedSizeOf(updateEventPropsMapping, SizeOf::estimatedSizeOf, set -> estimatedSizeOf(set, SizeOf::estimatedSizeOf));
        }
        return (int) n;
    }

    /**
     * fastjson serializes through the public getters, so the four maps are what round-trips;
     * deserialize rebuilds the instance through the matching setters.
     */
    public Slice serialize()
    {
        return Slices.utf8Slice(JSON.toJSONString(this));
    }

    public static MetaInfo deserialize(Slice slice)
    {
        return JSON.parseObject(slice.toStringUtf8(), MetaInfo.class);
    }

    /**
     * For events, the type goes into the event property map and the name goes into that event's
     * set, under the TRACK mapping or the update mapping. eventName is not used for user records.
     */
    public void addProperty(TrackType trackType, @Nullable String eventName, String propertyName, TaType propertyType)
    {
        if (trackType.isEvent()) {
            put(eventProperties, propertyName, propertyType);
            if (trackType == TrackType.TRACK) {
                eventPropsMapping.computeIfAbsent(eventName, s -> new HashSet<>()).add(propertyName);
            }
            else {
                updateEventPropsMapping.computeIfAbsent(eventName, s -> new HashSet<>()).add(propertyName);
            }
        }
        else {
            put(userProperties, propertyName, propertyType);
        }
    }

    public void combine(MetaInfo other)
    {
        combineProps(userProperties, other.userProperties);
        combineProps(eventProperties, other.eventProperties);
        combineEventPropMapping(eventPropsMapping, other.eventPropsMapping);
        combineEventPropMapping(updateEventPropsMapping, other.updateEventPropsMapping);
    }

    public static void combineProps(Map<String, TaType> map, Map<String, TaType> otherMap)
    {
        for (Map.Entry<String, TaType> entry : otherMap.entrySet()) {
            put(map, entry.getKey(), entry.getValue());
        }
    }

    public static void combineEventPropMapping(Map<String, Set<String>> map, Map<String, Set<String>> otherMap)
    {
        for (Map.Entry<String, Set<String>> entry : otherMap.entrySet()) {
            final String eventName = entry.getKey();
            final Set<String> props = entry.getValue();
            map.merge(eventName, props, (s1, s2) -> {
                s1.addAll(s2);
                return s1;
            });
        }
    }

    // Conflicting types for the same property widen to STRING
    private static void put(Map<String, TaType> map, String k, TaType v)
    {
        // Examples: ROW then STRING gives STRING; STRING then ROW stays STRING; ROW then ARRAY_ROW
        // becomes STRING; the same type twice changes nothing.
        final TaType oldValue = map.get(k);
        if (oldValue == null) {
            map.put(k, v);
            return;
        }
        if (oldValue == v) {
            return;
        }
        if (oldValue == TaType.STRING) {
            return;
        }
        map.put(k, TaType.STRING);
    }

    /**
     * The lists follow HashMap iteration order, so their order is unspecified, and each property
     * type is emitted as its select type.
     */
    public String toOutputJsonString()
    {
        final OutputMetaInfo outputMetaInfo = new OutputMetaInfo(
                getProperties(userProperties),
                getProperties(eventProperties),
                getEventPropertyBindings(eventPropsMapping),
                getEventPropertyBindings(updateEventPropsMapping));

        return JSON.toJSONString(outputMetaInfo);
    }

    static List<TaProperty> getProperties(Map<String, TaType> map)
    {
        final List<TaProperty> list = new ArrayList<>(map.size());
        for (Map.Entry<String, TaType> entry : map.entrySet()) {
            final String name = entry.getKey();
            final TaType type = entry.getValue();
            final TaProperty property = new TaProperty(name, type.getSelectType());
            list.add(property);
        }
        return list;
    }


    static List<TaEventPropertyBinding> getEventPropertyBindings(Map<String, Set<String>> map)
    {
        final List<TaEventPropertyBinding> list = new ArrayList<>(map.size());
        for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
            final String name = entry.getKey();
            final Set<String> properties = entry.getValue();
            // Each property set is copied into a new list for its output binding.
            final TaEventPropertyBinding binding = new TaEventPropertyBinding(name, new ArrayList<>(properties));
            list.add(binding);
        }
        return list;
    }
}
