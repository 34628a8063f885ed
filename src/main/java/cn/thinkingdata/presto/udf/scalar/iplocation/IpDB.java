package cn.thinkingdata.presto.udf.scalar.iplocation;

/**
 * Contract for a loadable IP database that can be reloaded on demand.
 */
public interface IpDB {
    /**
     * load db data file
     *
     * @param path ip-db file path
     * @return 返回load的ip-db
     */
    Object loadIpDB(String path);

    /**
     * 重新刷新ip-db
     *
     */
    void refreshIpDB();
}
