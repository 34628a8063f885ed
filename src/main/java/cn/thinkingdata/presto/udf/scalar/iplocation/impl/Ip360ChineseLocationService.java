/*
 * Looks up an IP in the Chinese-language IPIP City database, which the base class loads and
 * caches, and copies the five result columns (country code, country, province, city, ISP) into a
 * TaIpLocationDo. For rows coded CN it moves Taiwan, Hong Kong and Macau rows to their own country
 * codes and shortens province and city names by dropping their administrative suffixes. A country
 * code of B1 is blanked. Lookup errors are logged and give back a location that carries only the
 * IP.
 */
package cn.thinkingdata.presto.udf.scalar.iplocation.impl;

import cn.thinkingdata.presto.udf.scalar.iplocation.model.LanguageEnum;
import cn.thinkingdata.presto.udf.scalar.iplocation.model.TaIpLocationDo;

import com.google.common.base.Throwables;

import io.airlift.log.Logger;

import java.util.List;

import net.ipip.ipdb.City;

public class Ip360ChineseLocationService extends AbstractLocationService {

    private static final Logger log = Logger.get(Ip360ChineseLocationService.class);
    private static final List<LanguageEnum> SUPPORTED_LANGUAGE = List.of(LanguageEnum.ZH);

    private static final String PATH = "/data/home/ta/ip_data_ta/aw.ipdb";

    @Override
    public TaIpLocationDo getIpLocation(String ip, LanguageEnum language) {
        TaIpLocationDo locationDo = new TaIpLocationDo();
        locationDo.setIp(ip);
        // A load failure fails the query; only lookup errors give the empty location below.
        Object ipDbService = loadIpDB(PATH);
        try {
            // The database returns its columns by position, so the order of the assignments below
            // decides which field gets which column.
            String[] results = ((City) ipDbService).find(ip, "CN");
            // Trailing columns that are missing default to an empty string, so a short row still
            // sets every field and never throws an index error.
            String countryCode = results.length > 0 ? results[0] : "";
            String country = results.length > 1 ? results[1] : "";
            String province = results.length > 2 ? results[2] : "";
            String city = results.length > 3 ? results[3] : "";
            String isp = results.length > 4 ? results[4] : "";
            // Only the first branch that matches runs. The Taiwan, Hong Kong and Macau checks come
            // first, so those names never reach the suffix trimming below.
            if (countryCode.equals("CN")) {
                if (province.equals("中国台湾")) {
                    province = "台湾";
                    countryCode = "TW";
                } else if (province.startsWith("中国香港")) {
                    province = "香港";
                    countryCode = "HK";
                } else if (province.startsWith("澳门")) {
                    province = "澳门";
                    countryCode = "MO";
                } else if (province.endsWith("省") || province.endsWith("市")) {
                    province = province.substring(0, province.length() - 1);
                }else if(province.startsWith("内蒙古")){
                    province = "内蒙古";
                }else if(province.startsWith("广西")){
                    province = "广西";
                }else if(province.startsWith("新疆")){
                    province = "新疆";
                }else if(province.startsWith("宁夏")){
                    province = "宁夏";
                }else if(province.startsWith("西藏")){
                    province = "西藏";
                }
                // Applies to every CN row, including the special regions above. "杭州市" becomes
                // "杭州", but any city starting with "吉林" keeps its full name.
                if (city.endsWith("市") && !city.startsWith("吉林")) {
                    city = city.substring(0, city.length() - 1);
                }
            } else if (countryCode.equals("B1")) {
                countryCode = "";
            }
            locationDo.setCountryCode(countryCode);
            locationDo.setCountry(country);
            locationDo.setProvince(province);
            locationDo.setCity(city);
            locationDo.setIsp(isp);
            return locationDo;
        } catch (Exception e) {
            log.error("解析IP失败: " + Throwables.getStackTraceAsString(e));
            return locationDo;
        }
    }


    @Override
    public List<LanguageEnum> getSupportLanguage() {
        return SUPPORTED_LANGUAGE;
    }
}
