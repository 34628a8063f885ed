/*
 * Exposes the routed IP lookup as Trino scalar functions. The ip and language slices are decoded
 * as UTF-8 and the language name is checked against LanguageEnum. The shared IpLocationManager
 * then returns a record whose fields are copied into a varchar block that forms the SQL array
 * value. The overloads differ only in element count and in whether the language is fixed to ZH.
 * The flush functions refresh one language's database, or all of them, through the same manager.
 */
package cn.thinkingdata.presto.udf.scalar.iplocation;

import cn.thinkingdata.presto.udf.scalar.iplocation.model.LanguageEnum;
import cn.thinkingdata.presto.udf.scalar.iplocation.model.TaIpLocationDo;

import io.airlift.slice.Slice;
import io.airlift.slice.Slices;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.Description;
import io.trino.spi.function.LiteralParameters;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.VarcharType;

public class TaIpLocationFunctionV2 {

    /**
     * Built once when the class loads, so every call in this JVM shares its router and services.
     */
    private static final IpLocationManager ipLocationManager = new IpLocationManager();

    private TaIpLocationFunctionV2() {

    }

    /**
     * Always returns five elements: country code, country, province, city and ISP. With supportIsp
     * false the fifth stays an empty string, so callers index the array the same way in both
     * cases.
     */
    @Description("get ip location array(country_code,country_name,province,city) with different language choice: zh -> chinese; en -> english, with supportIsp(true/false)")
    @ScalarFunction("get_ip_location")
    @LiteralParameters({"x","y"})
    @SqlType("array(varchar(50))")
    public static Block getIpLocation(@SqlType("varchar(x)") Slice ipSlice, @SqlType("varchar(y)") Slice language, @SqlType("boolean") boolean supportIsp) {
        TaIpLocationDo ipLocation = getIpLocationInternal(ipSlice, language);
        String[] resultArray = new String[]{"", "", "", "", ""};
        if (supportIsp) {
            resultArray[0] = ipLocation.getCountryCode();
            resultArray[1] = ipLocation.getCountry();
            resultArray[2] = ipLocation.getProvince();
            resultArray[3] = ipLocation.getCity();
            resultArray[4] = ipLocation.getIsp();
        } else {
            resultArray[0] = ipLocation.getCountryCode();
            resultArray[1] = ipLocation.getCountry();
            resultArray[2] = ipLocation.getProvince();
            resultArray[3] = ipLocation.getCity();
            resultArray[4] = "";
        }
        return  arrayToBlock(resultArray, 5);
    }

    /**
     * Four-element variant without the ISP field; an invalid language name throws before any
     * lookup.
     */
    @Description("get ip location array(country_code,country_name,province,city) with different language choice: zh -> chinese; en -> english")
    @ScalarFunction("get_ip_location")
    @LiteralParameters({"x","y"})
    @SqlType("array(varchar(50))")
    public static Block getIpLocation(@SqlType("varchar(x)") Slice ipSlice, @SqlType("varchar(y)") Slice language) {
        TaIpLocationDo ipLocation = getIpLocationInternal(ipSlice, language);
        String[] resultArray = new String[]{"", "", "", ""};
        resultArray[0] = ipLocation.getCountryCode();
        resultArray[1] = ipLocation.getCountry();
        resultArray[2] = ipLocation.getProvince();
        resultArray[3] = ipLocation.getCity();
        return  arrayToBlock(resultArray, 4);
    }

    /**
     * Fixes the language to ZH by passing its name through the same validation path as user input.
     */
    @Description("get ip location array(country_code,country_name,province,city) on chinese language")
    @ScalarFunction("get_ip_location")
    @LiteralParameters({"x"})
    @SqlType("array(varchar(50))")
    public static Block getIpLocationWithChinese(@SqlType("varchar(x)") Slice ipSlice) {
        return getIpLocation(ipSlice, Slices.utf8Slice(LanguageEnum.ZH.getName()));
    }


    @Description("flush ip db cache with language choice: zh-> chinese; en -> english")
    @ScalarFunction("flush_ip_cache")
    @LiteralParameters({"x"})
    @SqlType("bigint")
    public static long flushIpCache(@SqlType("varchar(x)") Slice language) {
        // An unknown language name fails the query, with the allowed names in the message, instead
        // of refreshing nothing.
        if (language == null || !LanguageEnum.contains(language.toStringUtf8())) {
            String errMsg = "please input the second parameter(the language), in the following scope: " + LanguageEnum.getAllNames();
            throw  new RuntimeException(errMsg);
        }
        LanguageEnum languageEnum = LanguageEnum.getByName(language.toStringUtf8());
        // Returns whatever refreshIpDb returns, which is always 1.
        return ipLocationManager.refreshIpDb(languageEnum);
    }


    /**
     * Refreshes the service for each LanguageEnum value in turn.
     */
    @Description("flush ip db cache")
    @ScalarFunction("flush_ip_cache")
    @LiteralParameters({"x"})
    @SqlType("bigint")
    public static long flushAllIpCache() {
        return ipLocationManager.refreshAllIpDb();
    }


    private static Block arrayToBlock(String[] strArray, int expectedEntries) {
        // expectedEntries and the 6 bytes per entry only size the builder's initial buffers; every
        // string in the array is written regardless.
        BlockBuilder arrayBlockBuilder = VarcharType.VARCHAR.createBlockBuilder(null, expectedEntries, 6);
        for (String str: strArray) {
            VarcharType.VARCHAR.writeString(arrayBlockBuilder, str);
        }
        return arrayBlockBuilder.build();
    }

    private static TaIpLocationDo getIpLocationInternal(Slice ipSlice, Slice language) {
        String ip = ipSlice.toStringUtf8();
        // The language check runs after the ip is decoded but before any lookup, so a bad language
        // fails even for a malformed ip.
        if (language == null || !LanguageEnum.contains(language.toStringUtf8())) {
            String errMsg = "please input the second parameter(the language), in the following scope: " + LanguageEnum.getAllNames();
            throw  new RuntimeException(errMsg);
        }
        LanguageEnum languageEnum = LanguageEnum.getByName(language.toStringUtf8());
        return ipLocationManager.getIpLocation(ip, languageEnum);
    }
}
