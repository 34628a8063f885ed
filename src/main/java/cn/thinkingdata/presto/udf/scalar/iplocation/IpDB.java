package cn.thinkingdata.presto.udf.scalar.iplocation;

/**
 * Contract for a loadable IP database that can be reloaded on demand.
 */
public interface IpDB {
    /**
     * load db data file
     *
     * @param detectIpType detect ip type
     * @return 返回load的ip-db
     */
    Object loadIpDB(String detectIpType);

    /**
     * 重新刷新ip-db
     *
     */
    void refreshIpDB();
}
