/*
 * Maps each retention quota to a numeric code, used in the serialized state, and to a name,
 * matched against SQL input. of looks up a constant by code and from looks one up by name,
 * ignoring case. Both use a linear scan and throw IllegalArgumentException when nothing matches.
 */
package cn.thinkingdata.presto.udf.aggregation.retentionquota;

public enum RetentionQuotaType
{
    RETENTION_NUM(1, "RETENTION_NUM"),  //留存数
    RETENTION_RATE(2, "RETENTION_RATE"), //留存比
    LOST_NUM(3, "LOST_NUM"),           //流失数
    LOST_RATE(4, "LOST_RATE"),         //流失比
    SIM_STAT(5, "SIM_STAT");         //相似留存内置指标

    private int code;
    private String quotaType;

    RetentionQuotaType(int code, String quotaType)
    {
        this.code = code;
        this.quotaType = quotaType;
    }

    public static RetentionQuotaType of(int quotaCode)
    {
        RetentionQuotaType[] values = RetentionQuotaType.values();
        for (RetentionQuotaType rt : values) {
            if (rt.code == quotaCode) {
                return rt;
            }
        }
        throw new IllegalArgumentException("Illegal RetentionQuotaType code:" + quotaCode);
    }

    public static RetentionQuotaType from(String quotaType)
    {
        RetentionQuotaType[] values = RetentionQuotaType.values();
        for (RetentionQuotaType rt : values) {
            if (rt.quotaType.equalsIgnoreCase(quotaType)) {
                return rt;
            }
        }
        throw new IllegalArgumentException("Illegal RetentionQuotaType:" + quotaType);
    }

    public int getCode()
    {
        return code;
    }

    /**
     * These setters change the shared enum constant for the whole JVM, which would change what of
     * and from match.
     */
    public void setCode(int code)
    {
        this.code = code;
    }

    public String getQuotaType()
    {
        return quotaType;
    }

    public void setQuotaType(String quotaType)
    {
        this.quotaType = quotaType;
    }
}
