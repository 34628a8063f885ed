/*
 * Serves get_ip_location_v1 with two lookup clients, one for IPv4 and one for IPv6, each built
 * from a data file and a license file fetched over a socket into /tmp. A lookup picks the client
 * by whether the ip contains a dot or a colon, then parses the JSON reply. It copies country code,
 * country, province and city into a four-element varchar array, normalizing Chinese names. Lookup
 * problems return the default array, while load problems fail the query. flush_ip_cache_v1 clears
 * both clients, so the next call fetches all four files again.
 */
package cn.thinkingdata.presto.udf.scalar.iplocation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sec.client.FastIPGeoClient;
import com.alibaba.sec.domain.FastGeoConf;
import com.google.common.base.Throwables;

import io.airlift.log.Logger;
import io.airlift.slice.Slice;
import io.trino.spi.StandardErrorCode;
import io.trino.spi.TrinoException;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.Description;
import io.trino.spi.function.LiteralParameters;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.VarcharType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class TaIpLocatitionFunctionV1 {

    private final static Logger logger = Logger.get(TaIpLocatitionFunctionV1.class);

    private final static String IP_FILE_PATH = "/data/home/ta/ip_data_ta/";
    /**
     * Remote paths sent in get requests. The local copies keep the same base names, e.g. ipv4.dex
     * and ipv4.lic, so the four files never collide.
     */
    public final static String ALIYUN_IP_DB_FILE = IP_FILE_PATH + "ipv4.dex";
    public final static String ALIYUN_IP_LICENSE_FILE = IP_FILE_PATH + "ipv4.lic";
    public final static String ALIYUN_IPV6_DB_FILE = IP_FILE_PATH + "ipv6.dex";
    public final static String ALIYUN_IPV6_LICENSE_FILE = IP_FILE_PATH + "ipv6.lic";
    /**
     * Null until initIpDb builds them, and null again after flushIpCache.
     */
    private static FastIPGeoClient fastIPGeoClient;
    private static FastIPGeoClient fastIPGeoClientV6;

    private TaIpLocatitionFunctionV1() {

    }

    @Description("get ip location array(country_code,country_name,province,city)")
    @ScalarFunction("get_ip_location_v1")
    @LiteralParameters({"x"})
    @SqlType("array(varchar(x))")
    public static Block getIpLocation(@SqlType("varchar(x)") Slice ipSlice) {
        // Defaults for a string with neither separator, a null search result or any exception: an
        // empty code plus the placeholder in the other three slots.
        String[] resultArray = new String[]{"", "未知", "未知", "未知"};
        // Runs on every call and takes the class lock each time; it returns at once when both
        // clients exist.
        initIpDb();

        String ip = ipSlice.toStringUtf8();
        try {
            String ipParserResultStr;
            if (ip.contains(".")) {
                ipParserResultStr = fastIPGeoClient.search(ip);
            } else if (ip.contains(":")) {
                ipParserResultStr = fastIPGeoClientV6.search(ip);
            } else {
                return arrayToBlock(resultArray);
            }

            if (ipParserResultStr == null) {
                return arrayToBlock(resultArray);
            }
            // A reply without country_code makes the equals call throw, and the catch turns that
            // into the default array. A missing province or city does the same, but only in the CN
            // branch.
            JSONObject dataObj = JSON.parseObject(ipParserResultStr);
            String country = dataObj.getString("country");
            String province = dataObj.getString("province");
            String city = dataObj.getString("city");
            String countryCode = dataObj.getString("country_code");
            // Same normalization as the deprecated function, except that Taiwan is matched by
            // prefix and no country code is blanked.
            if (countryCode.equals("CN")) {
                if (province.startsWith("台湾")) {
                    province = "台湾";
                    countryCode = "TW";
                } else if (province.startsWith("香港")) {
                    province = "香港";
                    countryCode = "HK";
                } else if (province.startsWith("澳门")) {
                    province = "澳门";
                    countryCode = "MO";
                } else if (province.endsWith("省") || province.endsWith("市")) {
                    province = province.substring(0, province.length() - 1);
                } else if (province.startsWith("内蒙古")) {
                    province = "内蒙古";
                } else if (province.startsWith("广西")) {
                    province = "广西";
                } else if (province.startsWith("新疆")) {
                    province = "新疆";
                } else if (province.startsWith("宁夏")) {
                    province = "宁夏";
                } else if (province.startsWith("西藏")) {
                    province = "西藏";
                }
                // 获取城市
                if (city.endsWith("市") && !city.startsWith("吉林")) {
                    city = city.substring(0, city.length() - 1);
                }
            }
            // Written only after every parse step succeeds, so any exception above still returns
            // the untouched defaults.
            resultArray[0] = countryCode;
            resultArray[1] = country;
            resultArray[2] = province;
            resultArray[3] = city;
            return arrayToBlock(resultArray);
        } catch (Exception e) {
            return arrayToBlock(resultArray);
        }
    }


    @Description("flush ip db cache")
    @ScalarFunction("flush_ip_cache_v1")
    @SqlType("bigint")
    public static long flushIpCache() {
        // Both clients are dropped together, so the next lookup downloads and rebuilds the IPv4
        // and IPv6 data even if only one changed.
        fastIPGeoClient = null;
        fastIPGeoClientV6 = null;
        return 1L;
    }

    // Loading runs under the class lock, so one call at a time downloads the files and builds the
    // clients.
    private static synchronized void initIpDb() {
        try {
            // Each client is checked on its own. If the IPv6 load throws after IPv4 succeeded, the
            // IPv4 client stays and only IPv6 is retried on the next call.
            if (fastIPGeoClient == null) {
                logger.info("--------start init ipv4 db--------");
                FastGeoConf geoConf = new FastGeoConf();
                // The data file is fetched before the license file, and both are on disk before
                // the client is built from their paths.
                geoConf.setDataFilePath(TaIpLocatitionFunctionV1.syncIpDataFromRemotePath(ALIYUN_IP_DB_FILE));
                geoConf.setLicenseFilePath(TaIpLocatitionFunctionV1.syncIpDataFromRemotePath(ALIYUN_IP_LICENSE_FILE));
                fastIPGeoClient = new FastIPGeoClient(geoConf);
                logger.info("---------finished init ipv4 db---------");
            }
            if (fastIPGeoClientV6 == null) {
                logger.info("--------start init ipv6 db--------");
                FastGeoConf geoConf = new FastGeoConf();
                geoConf.setDataFilePath(TaIpLocatitionFunctionV1.syncIpDataFromRemotePath(ALIYUN_IPV6_DB_FILE));
                geoConf.setLicenseFilePath(TaIpLocatitionFunctionV1.syncIpDataFromRemotePath(ALIYUN_IPV6_LICENSE_FILE));
                fastIPGeoClientV6 = new FastIPGeoClient(geoConf);
                logger.info("---------finished init ipv6 db---------");
            }
        } catch (Exception e) {
            // Any fetch or construction failure becomes a user error with the stack trace in the
            // message.
            throw new TrinoException(StandardErrorCode.GENERIC_USER_ERROR, "init ip db file failed: " + Throwables.getStackTraceAsString(e));
        }
    }

    /**
     * Sends "get <path>" and copies the reply to /tmp/ip_data_ta under the same file name. The 60
     * s timeout applies per read; the socket and file are closed if an exception is thrown too.
     */
    private static String syncIpDataFromRemotePath(String filePath) throws IOException {
        String ipDataDir = "/tmp/ip_data_ta/";
        // Creates the directory and its parents if absent; a regular file already at that path
        // makes it throw.
        FileUtils.forceMkdir(new File(ipDataDir));
        String fileName = new File(filePath).getName();
        String ipDataFile = ipDataDir + fileName;

        try (Socket socket = new Socket("ta1", 19038);
             PrintWriter pw = new PrintWriter(socket.getOutputStream())) {
            socket.setSoTimeout(60000);
            pw.write("get " + filePath);
            pw.flush();
            try (FileOutputStream fileOutputStream = new FileOutputStream(ipDataFile)) {
                IOUtils.copy(socket.getInputStream(), fileOutputStream);
            }
        }
        return ipDataFile;
    }

    private static Block arrayToBlock(String[] strArray) {
        // Sizing hints only, four entries of about 6 bytes each; every string in the array is
        // written.
        BlockBuilder arrayBlockBuilder = VarcharType.VARCHAR.createBlockBuilder(null, 4, 6);
        for (String str: strArray) {
            VarcharType.VARCHAR.writeString(arrayBlockBuilder, str);
        }
        return arrayBlockBuilder.build();
    }
}
