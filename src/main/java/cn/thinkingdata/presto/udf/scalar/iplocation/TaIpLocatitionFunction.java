/*
 * Looks up an IP in a City database held in a static field and returns a four-element varchar
 * array of country code, country, province and city. The database is loaded on first use from a
 * file fetched over a socket into /tmp. Chinese results are normalized: three regions get their
 * own country codes, and province and city names lose administrative suffixes. A lookup exception
 * yields the default array, but a load failure fails the query.
 */
package cn.thinkingdata.presto.udf.scalar.iplocation;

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

import net.ipip.ipdb.City;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

@Deprecated
public class TaIpLocatitionFunction {

    private final static Logger logger = Logger.get(TaIpLocatitionFunction.class);

    /**
     * This path is sent to the remote side in the get request; only its last component names the
     * local copy.
     */
    private final static String IP_FILE_PATH = "/data/home/ta/ip_data_ta/";
    public final static String AW_IP_DB_FILE = IP_FILE_PATH + "aw.ipdb";
    /**
     * Lazily loaded and cleared by flushIpCache; loading is double-checked under the class lock,
     * so concurrent calls download and build the database once.
     */
    private static volatile City cityDb;

    private TaIpLocatitionFunction() {

    }

    @Description("get ip location array(country_code,country_name,province,city)")
    @ScalarFunction("get_ip_location")
    @LiteralParameters({"x"})
    @SqlType("array(varchar(x))")
    public static Block getIpLocation(@SqlType("varchar(x)") Slice ipSlice) {
        // Defaults returned when the lookup throws: an empty country code and the same placeholder
        // in the other three slots.
        String[] resultArray = new String[]{"", "未知", "未知", "未知"};
        // Loading sits outside the try, so a load failure surfaces as the TrinoException from
        // initIpDb rather than the default array.
        City db = initIpDb();

        String ip = ipSlice.toStringUtf8();
        try {
            // Results are requested in the CN language. A short result leaves the missing trailing
            // fields as empty strings; for example, a two-element result gives an empty province
            // and city.
            String[] results = db.find(ip, "CN");
            String countryCode = "";
            String country = "";
            String province = "";
            String city = "";
            if (results.length > 0) {
                countryCode = results[0];
            }
            if (results.length > 1) {
                country = results[1];
            }
            if (results.length > 2) {
                province = results[2];
            }
            if (results.length > 3) {
                city = results[3];
            }

            // Branches are tested in order and only the first match applies, so the three region
            // checks run before the generic suffix strip. The Taiwan check needs an exact match;
            // the others match a prefix.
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
            } else if (countryCode.equals("B1")) {
                // 特殊ip处理
                countryCode = "";
            }
            // resultArray is only overwritten here, just before returning, so an earlier exception
            // in the try still yields the untouched defaults.
            resultArray[0] = countryCode;
            resultArray[1] = country;
            resultArray[2] = province;
            resultArray[3] = city;
            return arrayToBlock(resultArray);
        } catch (Exception e) {
            return arrayToBlock(resultArray);
        }
    }


    /**
     * Only clears the reference. Lookups already holding the old instance finish with it, the next
     * call reloads, and the return value is always 1.
     */
    @Description("flush ip db cache")
    @ScalarFunction("flush_ip_cache")
    @SqlType("bigint")
    public static long flushIpCache() {
        cityDb = null;
        return 1L;
    }

    /**
     * Returns the loaded database, read once so that a concurrent flush cannot null it under the
     * caller.
     */
    private static City initIpDb() {
        City db = cityDb;
        try {
            if (db == null) {
                synchronized (TaIpLocatitionFunction.class) {
                    db = cityDb;
                    // The second read under the lock lets threads that waited skip a load another
                    // thread has just finished.
                    if (db == null) {
                        logger.info("--------start init ip db--------");
                        // The file is downloaded before the City instance is built, and cityDb is
                        // set only after both succeed, so a failed load leaves it null for the
                        // next attempt.
                        db = new City(TaIpLocatitionFunction.syncIpDataFromRemotePath(AW_IP_DB_FILE));
                        cityDb = db;
                        logger.info("---------finished init ip db---------");
                    }
                }
            }

        } catch (Exception e) {
            // The full stack trace goes into the message so the cause reaches the query error.
            throw new TrinoException(StandardErrorCode.GENERIC_USER_ERROR, "init ip db file failed: " + Throwables.getStackTraceAsString(e));
        }
        return db;
    }

    /**
     * Sends "get <path>" over a raw socket and writes whatever comes back to a local file of the
     * same name. The 60 s timeout applies to each read. The socket and file are closed on failure
     * too.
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
        BlockBuilder arrayBlockBuilder = VarcharType.VARCHAR.createBlockBuilder(null, 4, 6);
        for (String str: strArray) {
            VarcharType.VARCHAR.writeString(arrayBlockBuilder, str);
        }
        return arrayBlockBuilder.build();
    }
}
