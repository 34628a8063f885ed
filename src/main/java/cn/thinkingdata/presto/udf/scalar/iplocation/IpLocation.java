package cn.thinkingdata.presto.udf.scalar.iplocation;

import cn.thinkingdata.presto.udf.scalar.iplocation.model.LanguageEnum;
import cn.thinkingdata.presto.udf.scalar.iplocation.model.TaIpLocationDo;

import java.util.List;

/**
 * Resolves an IP to a location in a given language; implementations declare which languages they
 * serve so a router can dispatch to them.
 */
public interface IpLocation {
    /**
     * 根据ip和输入的语言, 反馈输入的ip属于哪个国家，哪个省，哪个市
     *
     * @param ip       ip
     * @param language language
     * @return return location of the ip
     */
    TaIpLocationDo getIpLocation(String ip, LanguageEnum language);

    /**
     * 当前ip的定位器支持的语言枚举
     *
     * @return return language enum
     */
    List<LanguageEnum> getSupportLanguage();
}
