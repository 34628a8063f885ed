/*
 * Keeps a language-to-locator map that registeRouter fills and route reads.
 */
package cn.thinkingdata.presto.udf.scalar.iplocation;

import cn.thinkingdata.presto.udf.scalar.iplocation.model.LanguageEnum;

import io.airlift.log.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IpRouterService {
    private static final Logger log = Logger.get(IpRouterService.class);
    /**
     * Plain HashMap with no locking; IpLocationManager fills it in its constructor before any
     * lookup.
     */
    private Map<LanguageEnum, IpLocation> router;

    public IpRouterService() {
        router = new HashMap<>();
    }

    /**
     * 注册router
     *
     * @param ipLocation ip定位service
     * @param languages    输入数据的语言环境
     */
    public void registeRouter(IpLocation ipLocation, List<LanguageEnum> languages) {
        // A language already present is overwritten, so the last service registered for it wins.
        for (LanguageEnum language : languages) {
            log.info("====register language:%s  with ipLocationService:%s", language, ipLocation);
            this.router.put(language, ipLocation);
        }
    }

    /**
     * 判断ip定位应该路由哪个service
     *
     * @param language language
     * @return ip定位service
     */
    public IpLocation route(LanguageEnum language) {
        // Returns null for a language that was never registered.
        return router.get(language);
    }
}
