/*
 * Looks up an IP in the English-language IPIP City database, which the base class loads and
 * caches, and copies the country code, country, province, city and ISP columns into a
 * TaIpLocationDo. Unlike the Chinese service it leaves every name as returned. It only gives CN
 * rows for Taiwan, Hongkong and Macao their own country codes, and it blanks a B1 code. Lookup
 * errors are logged and give back a location that holds only the IP.
 */
package cn.thinkingdata.presto.udf.scalar.iplocation.impl;

import cn.thinkingdata.presto.udf.scalar.iplocation.model.LanguageEnum;
import cn.thinkingdata.presto.udf.scalar.iplocation.model.TaIpLocationDo;

import com.google.common.base.Throwables;

import io.airlift.log.Logger;

import java.util.List;

import net.ipip.ipdb.City;

public class Ip360EnglishLocationService extends AbstractLocationService {

    private static final Logger log = Logger.get(Ip360EnglishLocationService.class);
    private static final List<LanguageEnum> SUPPORTED_LANGUAGE = List.of(LanguageEnum.EN);

    private static final String PATH = "/data/home/ta/ip_data_ta/aw_en.ipdb";

    @Override
    public TaIpLocationDo getIpLocation(String ip, LanguageEnum language) {
        TaIpLocationDo locationDo = new TaIpLocationDo();
        locationDo.setIp(ip);
        // A load failure fails the query; only lookup errors give the empty location below.
        Object ipDbService = this.loadIpDB(PATH);
        try {
            String[] results = ((City) ipDbService).find(ip, "CN");
            // Missing trailing columns become empty strings, so a short result still fills every
            // field.
            String countryCode = results.length > 0 ? results[0] : "";
            String country = results.length > 1 ? results[1] : "";
            String province = results.length > 2 ? results[2] : "";
            String city = results.length > 3 ? results[3] : "";
            String isp = results.length > 4 ? results[4] : "";
            // These are exact, case-sensitive matches against the English province names, and only
            // the country code changes. For example, a CN row with province "Hongkong" leaves with
            // code HK and keeps province "Hongkong".
            if (countryCode.equals("CN")) {
                if (province.equals("Taiwan")) {
                    countryCode = "TW";
                } else if (province.equals("Hongkong")) {
                    countryCode = "HK";
                } else if (province.equals("Macao")) {
                    countryCode = "MO";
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
