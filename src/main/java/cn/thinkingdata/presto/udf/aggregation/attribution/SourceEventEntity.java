package cn.thinkingdata.presto.udf.aggregation.attribution;

/**
 * One credited contribution of a source event towards one target group.
 */
public class SourceEventEntity {
    private BaseSourceEventGroup baseSourceEventGroup;
    private double contribution;

    public BaseSourceEventGroup getBaseSourceEventGroup() {
        return baseSourceEventGroup;
    }

    public void setBaseSourceEventGroup(BaseSourceEventGroup baseSourceEventGroup) {
        this.baseSourceEventGroup = baseSourceEventGroup;
    }

    public double getContribution() {
        return contribution;
    }

    public void setContribution(double contribution) {
        this.contribution = contribution;
    }
}
