/*
 * Resolves an IP string and a language to a location record. Malformed input gets a placeholder
 * record with no lookup, and valid input goes to whichever service the router holds for that
 * language. The constructor registers the Chinese and English services under the languages each
 * one reports. Refresh calls use the same router and cast the routed service to its abstract base
 * to call refreshIpDB.
 */
package cn.thinkingdata.presto.udf.scalar.iplocation;

import cn.thinkingdata.presto.udf.scalar.iplocation.impl.AbstractLocationService;
import cn.thinkingdata.presto.udf.scalar.iplocation.impl.Ip360ChineseLocationService;
import cn.thinkingdata.presto.udf.scalar.iplocation.impl.Ip360EnglishLocationService;
import cn.thinkingdata.presto.udf.scalar.iplocation.model.LanguageEnum;
import cn.thinkingdata.presto.udf.scalar.iplocation.model.TaIpLocationDo;

import java.util.Objects;

import org.apache.commons.validator.routines.InetAddressValidator;

public class IpLocationManager {
    /**
     * One static validator serves every manager; getIpType only queries it.
     */
    private static InetAddressValidator validator = InetAddressValidator.getInstance();

    private IpRouterService ipRouterService;

    private enum IpType {
        V4, V6, ERROR;
    }

    /**
     * If both services report the same language, the English one is registered second, so its
     * entry replaces the Chinese one in the router map.
     */
    public IpLocationManager() {
        ipRouterService = new IpRouterService();
        Ip360ChineseLocationService chineseLocationService = new Ip360ChineseLocationService();
        Ip360EnglishLocationService englishLocationService = new Ip360EnglishLocationService();

        this.ipRouterService.registeRouter(chineseLocationService, chineseLocationService.getSupportLanguage());
        this.ipRouterService.registeRouter(englishLocationService, englishLocationService.getSupportLanguage());
    }

    public TaIpLocationDo getIpLocation(String ip, LanguageEnum language) {
        IpType ipType = getIpType(ip);
        // Input that fails both checks, e.g. "1.2.3", never reaches a service. Only ZH fills the
        // four text fields with the placeholder; any other language gets a record holding just the
        // ip.
        if (ipType == IpType.ERROR) {
            TaIpLocationDo locationDo = new TaIpLocationDo();
            locationDo.setIp(ip);
            if (language.equals(LanguageEnum.ZH)) {
                locationDo.setCountry("未知");
                locationDo.setProvince("未知");
                locationDo.setCity("未知");
                locationDo.setIsp("未知");
            }
            return locationDo;
        }

        // A language with no registered service yields a record with only the ip set, not an
        // exception.
        IpLocation ipLocation = ipRouterService.route(language);
        if (Objects.isNull(ipLocation)) {
            TaIpLocationDo taIpLocationDo = new TaIpLocationDo();
            taIpLocationDo.setIp(ip);
            return taIpLocationDo;
        }
        return ipLocation.getIpLocation(ip, language);
    }

    private IpType getIpType(String ip) {
        if (validator.isValidInet4Address(ip)) {
            return IpType.V4;
        } else if (validator.isValidInet6Address(ip)) {
            return IpType.V6;
        } else {
            return IpType.ERROR;
        }
    }

    /**
     * Refreshes the service routed for the language and always returns 1.
     */
    public int refreshIpDb(LanguageEnum language) {
        AbstractLocationService locationService = (AbstractLocationService) ipRouterService.route(language);
        locationService.refreshIpDB();
        return 1;
    }

    /**
     * Walks every LanguageEnum value, so a service registered for several languages is refreshed
     * once per language.
     */
    public int refreshAllIpDb() {
        for (LanguageEnum language : LanguageEnum.values()){
            refreshIpDb(language);
        }
        return 1;
    }
}
