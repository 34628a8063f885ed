/*
 * Builds an IP geolocation lookup from a configuration. The constructor loads and verifies the
 * decrypted data context, picks a searcher by the license's data type, initializes that searcher,
 * and records how long both phases took. After construction, search passes each IP string to that
 * searcher, and the configuration and meta information are read back from the shared context.
 */
package com.alibaba.sec.client;

import com.alibaba.sec.client.ipdb.FastGeoDatabase;
import com.alibaba.sec.client.ipdb.Ipv4GeoSearcher;
import com.alibaba.sec.context.SecContext;
import com.alibaba.sec.domain.CostMetrics;
import com.alibaba.sec.domain.FastGeoConf;
import com.alibaba.sec.domain.FastMetaInfo;
import com.alibaba.sec.exception.FastIPGeoErrorCodeEnum;
import com.alibaba.sec.exception.FastIPGeoException;
import com.alibaba.sec.license.client.LicenseClient;
import com.alibaba.sec.license.enums.DataType;
import com.alibaba.sec.license.exception.LicenseException;

/**
 * <p>FastIPGeoClient类是用来查询IP地理数据的客户端</>
 */
public class FastIPGeoClient {

    // geoip上下文，包含元数据以及业务数据等
    private final SecContext context;
    // 定义一个geo检索器
    private final GeoSearcher searcher;
    // 授权客户端
    private LicenseClient licenseClient;

    /**
     * If the license, the data file or the data type check fails during loading, this throws and
     * no client is returned.
     */
    public FastIPGeoClient(FastGeoConf geoConf) throws Exception {

        // 初始化metric实例后，开始加载geo数据
        long start = System.currentTimeMillis();
        // Must run before createSearcher, because createSearcher reads the license client from
        // this context.
        this.context = GeoContextLoader.loadContext(geoConf); // 加载检索上下文
        // 记录1阶段数据解密耗费的时间
        CostMetrics metric = context.metric;
        metric.decryptCost = metric.elapsed(start); // 花费的时间
        // 创建geo检索器
        this.searcher = this.createSearcher();
        // 2阶段数据加载成功标记时间点
        start = System.currentTimeMillis();
        // The clock restarts just above, so loadCost covers only searcher initialization and not
        // decryption.
        searcher.initialize(context);
        metric.loadCost = metric.elapsed(start);
        // 输出耗时指标
        this.initMetrics();
    }

    /**
     * GeoContextLoader has already rejected data whose meta dataType differs from the license
     * type. Any type other than ipv4 or ipv6 fails with INVALID_DAT.
     */
    private GeoSearcher createSearcher() throws FastIPGeoException {
        // 根据数据类型创建ipv4或ipv6检索器
        DataType dataType = context.licenseClient.getDataType();
        if (DataType.ipv4 == dataType) {
            return new Ipv4GeoSearcher(context);
        }
        if (DataType.ipv6 == dataType) {
            return new FastGeoDatabase(context);
        }
        throw new FastIPGeoException(FastIPGeoErrorCodeEnum.INVALID_DAT);
    }

    /**
     * Each call is passed on unchanged. The IPv4 searcher acquires the license before it looks
     * anything up.
     */
    public final String search(String ip) throws LicenseException, FastIPGeoException {

        // 返回结果
        return this.searcher.search(ip);
    }

    /**
     * Its property set has already been narrowed by the loader to the properties the data stores.
     */
    public final FastGeoConf getFastGeoConf() {
        // 获取配置信息
        return this.context.geoConf;
    }

    private final void initMetrics() {
        // 输出指标消耗
        this.context.metric.printCosts();
    }

    public FastMetaInfo getMetaInfo() {
        // meta信息，包括版本号和存储的属性等信息
        return context.metaInfo;
    }
}
