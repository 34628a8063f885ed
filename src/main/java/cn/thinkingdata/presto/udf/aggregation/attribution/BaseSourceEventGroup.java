package cn.thinkingdata.presto.udf.aggregation.attribution;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Key of one result row: a source event id with its source group and the target group it credits.
 */
public class BaseSourceEventGroup {
    private int eventId;
    private List<String> sourceGroup;
    private List<String> targetGroup;

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public List<String> getSourceGroup() {
        return sourceGroup;
    }

    public void setSourceGroup(List<String> sourceGroup) {
        this.sourceGroup = sourceGroup;
    }

    public List<String> getTargetGroup() {
        return targetGroup;
    }

    public void setTargetGroup(List<String> targetGroup) {
        this.targetGroup = targetGroup;
    }

    /**
     * The same key as {@link EventEntity#setIdInfo()}: the event id, then "," and the source group
     * joined by ",".
     */
    public String fetchIdSource() {
        return eventId + "," + sourceGroup.stream().collect(Collectors.joining(","));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BaseSourceEventGroup that = (BaseSourceEventGroup) o;
        return eventId == that.eventId && Objects.equals(sourceGroup, that.sourceGroup) && Objects.equals(targetGroup, that.targetGroup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(eventId, sourceGroup, targetGroup);
    }
}
