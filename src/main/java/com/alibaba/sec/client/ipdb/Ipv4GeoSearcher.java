/*
 * Answers IPv4 lookups from the decrypted data using a two-level index. initialize reads a
 * 65536-entry prefix table, keyed by the first two octets, that gives a start and end record
 * index. It then reads the suffix records, each holding a 2-byte key for the last two octets and
 * the offset and length of a record text. Record texts are parsed into property strings and
 * deduplicated, and each record keeps only a 3-byte index into the shared contents array. search
 * acquires the license, takes the prefix range and binary-searches the suffix keys inside it.
 */
package com.alibaba.sec.client.ipdb;

import com.alibaba.sec.client.GeoSearcher;
import com.alibaba.sec.config.SecConfig;
import com.alibaba.sec.context.SecContext;
import com.alibaba.sec.domain.FastGeoConf;
import com.alibaba.sec.domain.FastMetaInfo;
import com.alibaba.sec.license.client.LicenseClient;
import com.alibaba.sec.license.exception.LicenseException;
import com.alibaba.sec.util.GeoCoordinateUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>Ipv4GeoSearcher类是用来实现geo ipv4数据查询的模块</>
 */
public class Ipv4GeoSearcher implements GeoSearcher {

    // 常量
    private static int ENTRY_SIZE_V6 = 76;
    private static int ENTRY_SIZE = 76;
    private static int KEY_LENGTH = 16;
    private static final int PREFIX_TABLE_SIZE = 65536;       // 前缀表项个数256 * 256

    private static int CACHE_TTL_SECONDS = 172800;
    private static int PROPERTY_COUNT = 11;
    private static long EXPIRY_SECONDS = 2592000L;
    private static int HEADER_SIZE = 12;
    private static String DEFAULT_VALUE = "-1";
    private static String ENCODED_KEY = "REPLACE_WITH_KEY"; //  加密key
    private static String FIELD_SEPARATOR = "^|^"; // 节点分隔符

    // ipv4前缀表 ， 开头节点数据, 结尾节点数据
    private int[] prefixStart;
    /**
     * Both tables hold inclusive record indexes into the suffix table for the key (first octet <<
     * 8) + second octet.
     */
    private int[] prefixEnd;

    // ipv4后缀表，每项2字节，用于二分查找
    private byte[] suffixKeys;
    // 每条记录对应的内容索引，每项3字节
    private byte[] recordIndexes;
    // 多个ip记录可能对应相同的内容，这里存放去重后的内容
    private String[] contents;

    private LicenseClient licenseClient;

    // 构造器
    public Ipv4GeoSearcher(SecContext secContext) {
        // 保存license客户端
        this.licenseClient = secContext.licenseClient;
    }

    /**
     * <h1>initialize方法是用来加载geo数据的</h2>
     * @param secContext geo加载上下文
     */
    @Override
    public final boolean initialize(SecContext secContext) {

        FastGeoConf geoConf = secContext.geoConf;
        byte[] content = secContext.getRawData();

        // 1，读取前缀表:前缀开始表，前缀结束表，总共65536 * 4 * 2 字节
        prefixStart = new int[PREFIX_TABLE_SIZE];
        prefixEnd = new int[PREFIX_TABLE_SIZE];
        for (int i = 0; i < PREFIX_TABLE_SIZE; i++) {
            // Each prefix entry is 8 bytes long, after a 1032-byte lead. For example, i = 1 gives
            // 1040 for the start and 1044 for the end.
            int offset = 2 * 4 * i + 8 + 1024;
            prefixStart[i] = this.readInt(content, offset);
            prefixEnd[i] = this.readInt(content, offset + 4);
        }
        // 2 ，读取后缀表-每条记录9字节
        // 2.1 读取后缀记录数，位于第1024字节
        int offset = PREFIX_TABLE_SIZE * 4 * 2 + 8 + 1024; // 后缀记录的起始位置
        // The suffix records begin right after the prefix table, at 65536 * 8 + 1032 = 525320.
        // Their count is stored at byte 1024.
        int size = this.readInt(content, 1024); // 读取后缀长度
        // 2.2 分配后缀表、记录索引表，以及大小位于第1028字节的内容表
        suffixKeys = new byte[size << 1];
        // Keys take two bytes each and content indexes three, so an index must stay below 2^24.
        recordIndexes = new byte[3 * size];
        contents = new String[this.readInt(content, 1028)];
        // recordKeys starts at zeros. A record with zero offset and length, or one that finds no
        // free content slot, therefore points to content 0.
        int[] recordKeys = new int[size];

        // 只需要取出列表序号
        int contentCount = 0;
        Map<String, String> contentMap = new HashMap<>();
        Map<String, Integer> contentIndexMap = new HashMap<>();
        // The license id and the version are passed to parseRecord for each new record text.
        String dataSource = secContext.licenseClient.getId();
        String version = secContext.metaInfo.getVersion();
        for (int i = 0; i < size; i++) {
            // Each suffix record is 9 bytes: a 2-byte key, a 4-byte offset and a 3-byte length.
            // For example, record 2 starts at 525320 + 18 = 525338.
            int pos = offset + i * 9; // 初始化偏移
            suffixKeys[2 * i] = content[pos++]; // 赋值后缀
            suffixKeys[2 * i + 1] = content[pos++];

            // 读取geo的数据内容 读取 geo json内容
            int recordOffset = this.readInt(content, pos);
            int recordLength = readMedium(content, pos + 4);
            // An offset and length that are both zero mark a record with no text, and it is
            // skipped.
            if (recordOffset != 0 || recordLength != 0) {
                String record = new String(Arrays.copyOfRange(content, recordOffset, recordOffset + recordLength), SecConfig.utf8Charset);
                String properties;
                // contentMap caches parsing by raw text, while contentIndexMap deduplicates by
                // parsed result. Two raw texts that parse to the same string therefore share one
                // content slot.
                if (contentMap.containsKey(record)) {
                    properties = contentMap.get(record);
                } else {
                    FastMetaInfo metaInfo = secContext.metaInfo;
                    properties = GeoCoordinateUtil.parseRecord(version, dataSource, record, metaInfo.getStoredProperties(), geoConf.getProperties());
                    // 加入到内容里面去
                    contentMap.put(record, properties);
                }
                // 判断是否已经存在检索表
                if (!contentIndexMap.containsKey(properties)) {
                    // 继续录入到内容里面去
                    if (contentCount <= contents.length - 1) {
                        // Slots are filled only while the count read from byte 1028 allows it.
                        contents[contentCount] = properties;
                        contentIndexMap.put(properties, contentCount);
                        recordKeys[i] = contentCount++;
                    }
                } else {
                    recordKeys[i] = contentIndexMap.get(properties);
                }
            }
        }
        // 写入每条记录的3字节内容索引
        for (int i = 0; i < recordKeys.length; i++) {
            // Indexes are written big-endian, to match readMedium in search.
            writeTriple(recordIndexes, 3 * i, recordKeys[i]);
        }
        return true;
    }

    /**
     * Stores the low 24 bits big-endian. For example, 70000 (0x011170) becomes 0x01, 0x11, 0x70.
     */
    private static void writeTriple(byte[] target, int pos, int key) {
        target[pos++] = (byte)(key >> 16);
        target[pos++] = (byte)(key >> 8);
        target[pos] = (byte)key;
    }

    // search: 二分算法实现检索，判断是否在全球IP表里面，如果在推测其记录位置
    @Override
    public final String search(String ip) throws LicenseException {
        // 验证license授权
        licenseClient.acquire();
        // 解析ip的前两段
        int i = ip.indexOf(".");
        int x = parseSegment(ip, 0, i - 1);
        int j = ip.indexOf(".",i + 1);
        int y = parseSegment(ip, i + 1, j - 1);
        // 前缀两个段，全球ip

        int key = (x << 8) + y;
        // For that address, key = (10 << 8) + 2 = 2562.
        int start = prefixStart[key];
        int end = prefixEnd[key];
        // Parsing starts after the second dot, so sKey holds the last two octets: (3 << 8) | 4 =
        // 772.
        int sKey = ipToInt(ip, 0, j + 1);

        // 查询前缀表 ，小范围内直接查询， 否则是二分写法
        if (start == end) {
            // A one-record range is answered without comparing suffixes, so that record covers
            // every address under the prefix.
            return contents[readMedium(recordIndexes, end * 3)];
        }
        int pos = binarySearch(start, end, sKey);
        // (pos << 1) + pos equals pos * 3, the byte offset of the 3-byte index.
        return contents[readMedium(recordIndexes, (pos << 1) + pos)];
    }

    /**
     * Returns the index of an equal key. Otherwise it returns the first key in [s, e] greater than
     * sKey, because a greater middle is kept as e, or e itself if no key is greater. A suffix
     * therefore falls to the first record whose key is at least that suffix.
     */
    private final int binarySearch(int s, int e, int sKey) {
        int middle = 0;
        while (s <= e) {
            // 提取中间数据
            if (s == e) {
                return e;
            }
            middle = (s + e) >> 1;
            int ret = compareSuffix(middle, sKey);
            switch (ret) {
                case 1:  // 大于
                    e = middle;
                    break;
                case -1: // 小于
                    s = middle + 1;
                    break;
                case 0: // 等
                default:
                    return middle;
            }
        }
        return middle;
    }

    private final int readInt(byte[] data, int p) {
        // The cast keeps the same 32 bits, so values at or above 2^31 come out negative.
        return (int)readUnsignedInt(data, p);
    }

    private final long readUnsignedInt(byte[] data, int p) {
        return (((long)data[p++] << 24) & 0xFF000000L) | readMedium(data, p);
    }

    /**
     * Reads three bytes big-endian as an unsigned value. The masks undo the sign extension of
     * negative bytes, so 0xFF stays 255.
     */
    private static int readMedium(byte[] data, int p) {
        return (int)(((long)data[p++] << 16) & 0xFF0000L |
                ((long)data[p++] << 8) & 0xFF00L |
                (long)data[p] & 0xFFL
        );
    }

    /**
     * Appends each octet from position m onward to sKey, 8 bits at a time. When no dot remains, it
     * parses the tail after the last dot and stops, because i is then negative.
     */
    private final int ipToInt(String ip, int sKey, int m) {
        int i;
        int x;
        // 逐段解析剩余的ip段并拼接
        do {
            if ((i = ip.indexOf(".", m) - 1) >= 0) {
                x = parseSegment(ip, m, i);
            } else {
                x = parseSegment(ip, ip.lastIndexOf(".") + 1, ip.length() - 1);
            }
            sKey = (sKey << 8) | (x & 0xff);
            // i + 2 moves past the dot that follows the segment just read.
            m = i + 2;
        } while (i >= 0);

        return sKey;
    }

    /**
     * Weights digits by their distance from the end: the last digit by 1, the one before it by 10
     * and any earlier one by 100. This fits segments of up to three digits; for example, 192 gives
     * 100 + 90 + 2. An empty range (s > e) gives 0.
     */
    private static int parseSegment(String ip, int s, int e) {
        int x = 0;
        for (int t = s; t <= e; t++) {
            int m = t == e ? 1 : (t == e - 1 ? 10 : 100);
            x += m * (ip.charAt(t) - '0');
        }
        return x;
    }

    private final int compareSuffix(int pos, int sKey) {
        // Rebuilds the 2-byte key as an unsigned 16-bit value. The masks keep a high byte such as
        // 0xC0 from turning the value negative.
        int x = suffixKeys[pos << 1] << 8 & 0xFF00 | suffixKeys[(pos << 1) + 1] & 0xFF;
        if (x > sKey) {
            return 1;
        } else if (x == sKey){
            return 0;
        }
        return -1;
    }

    /**
     * This constructor leaves licenseClient and every table null. search needs the context
     * constructor and a completed initialize first.
     */
    public Ipv4GeoSearcher() {}
}
