/*
 * Holds one event of the attribution input: its type, its time in microseconds, its contribution,
 * its grouping lists and the properties used for relation matching. For a source event,
 * addContribution collects the contribution it receives in map, keyed by target group. copy then
 * turns each map entry into a SourceEventEntity for grouping, and copyTarget does the same for an
 * unattributed target, using an empty source group. valid is set during attribution and idSource
 * before it, and handleResult reads both.
 */
package cn.thinkingdata.presto.udf.aggregation.attribution;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class EventEntity {
    // eventType: 1 source, 3 target
    private int eventId;
    private int eventType;
    /**
     * Microseconds; both the sort order and the window checks use it.
     */
    private long eventTime;

    /**
     * For a target event, the amount handed to, or split among, the chosen source events.
     */
    private double contribution;
    /**
     * For a source event, reported as the count column for its source key.
     */
    private long totalValue;
    /**
     * Set on target events during attribution; handleResult reports targets still true as direct
     * rows.
     */
    private boolean valid;
    private List<String> sourceGroup;
    private List<String> targetGroup;

    private String sourceProp;
    /**
     * Indexed by a source's event id, not by position in the event list; the entry is compared
     * with that source's sourceProp.
     */
    private List<String> targetProp;

    private String idSource;

    /**
     * Keyed by target group list, so lists with equal elements in the same order share one entry.
     */
    private Map<List<String>, Double> map = Maps.newHashMap();

    public int getEventId() {
        return eventId;
    }

    public void setEventId(final int eventId) {
        this.eventId = eventId;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public double getContribution() {
        return contribution;
    }

    public void setContribution(double contribution) {
        this.contribution = contribution;
    }

    /**
     * Sums into any existing entry for the group, e.g. adding 0.5 then 0.25 for ["x"] leaves 0.75.
     */
    public void addContribution(List<String> list, double contribution) {
        if (map.containsKey(list)) {
            map.put(list, map.get(list) + contribution);
        } else {
            map.put(list, contribution);
        }
    }

    public boolean isTargetEvent() {
        return eventType == AttributionEventType.TARGET_EVENT;
    }

    public boolean isSourceEvent() {
        return eventType == AttributionEventType.SOURCE_EVENT;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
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

    public Map<List<String>, Double> getMap() {
        return map;
    }

    public void setMap(Map<List<String>, Double> map) {
        this.map = map;
    }

    public String getIdSource() {
        return idSource;
    }

    /**
     * Builds the key used to count source events per group, e.g. event id 7 with group ["a","b"]
     * gives "7,a,b". sourceGroup must be set first; the comma after the id keeps id 1 with group
     * ["1a"] apart from id 11 with group ["a"].
     */
    public void setIdInfo() {
        this.idSource= eventId + "," + sourceGroup.stream().collect(Collectors.joining(","));
    }

    public long getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(long totalValue) {
        this.totalValue = totalValue;
    }

    public String getSourceProp() {
        return sourceProp;
    }

    public void setSourceProp(String sourceProp) {
        this.sourceProp = sourceProp;
    }

    public List<String> getTargetProp() {
        return targetProp;
    }

    public void setTargetProp(List<String> targetProp) {
        this.targetProp = targetProp;
    }

    /**
     * Pairs this event's id and source group with one target group taken from map; conversion
     * becomes that row's contribution.
     */
    public SourceEventEntity copy(List<String> targetGroup, Double conversion) {
        SourceEventEntity entity = new SourceEventEntity();
        BaseSourceEventGroup baseSourceEventGroup = new BaseSourceEventGroup();
        baseSourceEventGroup.setEventId(eventId);
        baseSourceEventGroup.setSourceGroup(this.getSourceGroup());
        baseSourceEventGroup.setTargetGroup(targetGroup);
        entity.setBaseSourceEventGroup(baseSourceEventGroup);
        entity.setContribution(conversion);
        return entity;
    }

    /**
     * Builds the direct-row entity: an empty source group, this target's own group and its full
     * contribution.
     */
    public SourceEventEntity copyTarget(){
        SourceEventEntity entity = new SourceEventEntity();
        BaseSourceEventGroup baseSourceEventGroup = new BaseSourceEventGroup();
        baseSourceEventGroup.setEventId(eventId);
        baseSourceEventGroup.setSourceGroup(Lists.newArrayList());
        baseSourceEventGroup.setTargetGroup(this.getTargetGroup());
        entity.setBaseSourceEventGroup(baseSourceEventGroup);
        entity.setContribution(this.contribution);
        return entity;
    }

}
