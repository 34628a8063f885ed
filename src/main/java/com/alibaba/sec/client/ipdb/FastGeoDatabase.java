/*
 * Resolves an IPv6 address string to a stored content string, using a binary database that
 * initialize loads once. initialize walks the raw bytes in a fixed order: a content count at
 * offset 1024, sixteen per-length row counts, sixteen 65536-entry start/end tables, the packed
 * index rows, the length-prefixed contents, and an optional reserved-range section. search parses
 * the address into big-endian bytes with leading zero bytes trimmed. It picks the table by byte
 * length and the slot by the first two bytes, then binary-searches that slot's rows for a content
 * index. When nothing matches, it falls back to the reserved ranges.
 */
package com.alibaba.sec.client.ipdb;

import com.alibaba.sec.client.GeoSearcher;
import com.alibaba.sec.config.SecConfig;
import com.alibaba.sec.context.SecContext;
import com.alibaba.sec.domain.FastGeoConf;
import com.alibaba.sec.license.client.LicenseClient;
import com.alibaba.sec.license.exception.LicenseException;
import com.alibaba.sec.util.BigEndianReader;
import com.alibaba.sec.util.GeoCoordinateUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 基于分段索引的 IPv6 地理信息库
 */
public final class FastGeoDatabase implements GeoSearcher {

    /**
     * Entries per start/end table, one per value of the key's first two bytes; 65536 / 4096 also
     * gives the 16 table slots, one per key length of 1 to 16 bytes.
     */
    private static final int SEGMENT_SIZE = 65536;
    /**
     * 索引
     * [segmentCount][segmentSize]
     *
     * segment 共计 16 个，分片存储 start/end，查询时按地址前缀取到对应 start 和 end
     */
    private int[][] starts;
    /**
     * Paired with starts: for key length s + 1 and prefix h, rows starts[s][h] to ends[s][h] of
     * segmentData[s] are searched, and a negative start means the prefix has no rows.
     */
    private int[][] ends;


    /**
     * 数据文件的字节缓冲
     * 采用二维数组存储，子数组为变长
     */
    private byte[][] segmentData;
    
    /**
     * 保留IP段信息
     */
    private List<IpRange> reservedRanges;

    /**
     * 内容数组
     */
    private String[] contents;

    /**
     * 线程本地缓存池，按长度复用字节数组
     */
    private static ThreadLocal<byte[][]> pool = new ThreadLocal<byte[][]>();

    /**
     * 定位地址的索引偏移量
     */
    private int offsetWidth;

    /**
     * 授权
     */
    private LicenseClient licenseGuard;

    /**
     * Only keeps the license client; the tables stay null until initialize has filled them, so
     * search must not run before it.
     */
    public FastGeoDatabase(SecContext context) {
        this.licenseGuard = context.licenseClient;
    }

    /**
     * 申请空间
     *
     */
    private void allocateSegments() {
        // Sixteen slots each (65536 / 4096), indexed by key byte length minus one; a slot stays
        // null when the file has no rows for that length.
        this.segmentData = new byte[SEGMENT_SIZE / 4096][];
        this.starts = new int[SEGMENT_SIZE / 4096][];
        this.ends = new int[SEGMENT_SIZE / 4096][];
    }

    @Override
    public final boolean initialize(SecContext secContext) throws Exception {

        FastGeoConf geoConf = secContext.geoConf;

        byte[] b = secContext.getRawData();

        // String[] 数据域长度
        int dataLength = (int)BigEndianReader.readLong(b, 1024);
        // The count at 1024 sizes contents and, through offsetWidth, the width of every content
        // index stored in the rows: below 65536 entries 2 bytes suffice, otherwise 3 are used.
        this.contents = new String[dataLength];

        //根据数据域长度判断索引偏移量
        this.offsetWidth = contents.length < SEGMENT_SIZE ? 2 : 3;

        this.allocateSegments();

        // The data area starts right after the sixteen 4-byte counts: 1028 + 16 * 4 = 1092.
        int p = 1092;

        // 读取索引区的基本信息：16 个索引段的记录数，自 1028 起每段 4 字节
        int segment;
        for (segment = 0; segment < 16; segment++) {
            int num = (int)BigEndianReader.readLong(b, 1028 + (segment << 2));

            if (num > 0) { //索引不为空
                // 索引长度 = 记录数 * 每行字节数
                int l = segment < 2 ? offsetWidth * num : (2 * (segment + 1 - 2) + offsetWidth) * num;
                // Row length matches binarySearch: key lengths 1 and 2 store only the content
                // index, and longer keys add two fields of length - 2 bytes. For segment 5 (6-byte
                // keys) with offsetWidth 2 that is 2 * 4 + 2 = 10 bytes, so 100 rows need 1000
                // bytes.
                setSegmentData(segment, new byte[l]);
                setStarts(segment, new int[SEGMENT_SIZE]);
                setEnds(segment, new int[SEGMENT_SIZE]);
            }
        }

        // 数据区
        for (segment = 0; segment < segmentCount(); segment++) {
            // All 16 tables occupy 65536 * 8 = 524288 bytes in the file whether used or not, so an
            // absent segment is stepped over to keep p aligned for the next table.
            if (getSegmentData(segment) == null) {
                p += SEGMENT_SIZE * 8;
            } else {
                for (int i = 0; i < SEGMENT_SIZE; i++) {
                    // Each table entry is a 4-byte start row followed by a 4-byte end row.
                    setStart(segment, i, (int)BigEndianReader.readLong(b, p));
                    setEnd(segment, i, (int)BigEndianReader.readLong(b, p + 4));
                    p += 8;
                }
            }
        }

        // 索引区
        byte[] bytes;
        for (segment = 0; segment < this.segmentCount(); ++segment) {
            if ((bytes = this.getSegmentData(segment)) != null) {
                // Row bytes follow in segment order and fill the arrays sized above; a segment
                // with zero rows contributes no bytes.
                System.arraycopy(b, p, bytes, 0, bytes.length);
                p += bytes.length;
            }
        }

        //数据来源
        String dataSource = secContext.licenseClient.getId();
        //数据版本
        String dataVersion = secContext.metaInfo.getVersion();

        // String[]数据区
        for (int i = 0; i < this.contents.length; i++) {
            // Each content is a 4-byte length followed by that many UTF-8 bytes, stored after
            // parseRecord combines it with the data version, source and configured properties.
            int l = (int) BigEndianReader.readLong(b, p);
            p += 4;
            String value = new String(Arrays.copyOfRange(b, p, p + l), SecConfig.utf8Charset);

            this.contents[i] = GeoCoordinateUtil.parseRecord(dataVersion, dataSource, value
                    , secContext.metaInfo.getStoredProperties(), geoConf.getProperties());
            p += l;
        }

        // 不包含保留段
        if (p == b.length)
            return true;

        // 保留段，用于识别IPv6场景下的 localhost 、 mapped-ipv4 等保留IP段
        int rangeNum = (int)BigEndianReader.readLong(b, p);
        // The optional section holds a 4-byte count, then per range a length-prefixed UTF-8 text
        // lower,upper,index with decimal bounds; reservedRanges stays null when the file ends
        // before it.
        p += 4;
        reservedRanges = new ArrayList<>(rangeNum);
        for (int i=0; i<rangeNum; i++){
            int l = (int)BigEndianReader.readLong(b, p);
            p += 4;
            String text = new String(Arrays.copyOfRange(b, p, p + l),SecConfig.utf8Charset);
            // A limit of 3 keeps any further commas inside the index part, which parseInt then
            // rejects.
            String[] part = text.split(",",3);

            IpRange ipRange = new IpRange();
            // Bounds are kept in minimal big-endian byte form so findReservedIndex can compare
            // them with parsed keys by length first.
            ipRange.lowerBound = parseIpBytes(part[0]);
            ipRange.upperBound = parseIpBytes(part[1]);
            ipRange.resultIndex = Integer.parseInt(part[2]);

            reservedRanges.add(ipRange);
        }

        // Ascending upper-bound length sets the order in which findReservedIndex tries ranges; it
        // returns the first one that matches.
        Collections.sort(reservedRanges,Comparator.comparingInt(o -> o.upperBound.length));

        return true;
    }

    /**
     * 将IP数字编码为字节补码，缩短字节数组的长度，降低比较成本
     */
    private byte[] parseIpBytes(String ipNum){

        // toByteArray is big-endian two's complement and may carry a leading 0x00 sign byte, so
        // stripping all leading zeros gives the unsigned minimal form: "255" yields [0x00, 0xFF]
        // and becomes [0xFF], "256" stays [0x01, 0x00], and "0" becomes an empty array.
        BigInteger bigInteger =  new BigInteger(ipNum);
        byte[] bytes = bigInteger.toByteArray();
        int significantLength = significantLength(bytes);
        byte[] copy = new byte[significantLength];
        System.arraycopy(bytes, bytes.length - significantLength, copy, 0, copy.length);
        return copy;
    }

    /**
     * Counts bytes from the first non-zero one to the end, giving 0 for an empty or all-zero
     * array.
     */
    private static int significantLength(byte[] bytes){
        int total = bytes.length;
        for (int i = 0; i < total; i++) {
            if (bytes[i] != 0) {
                return total - i;
            }
        }
        return 0;
    }

    private int segmentCount() {
        return this.segmentData.length;
    }

    private byte[] getSegmentData(int segment) {
        return this.segmentData[segment];
    }

    private void setSegmentData(int segment, byte[] data) {
        this.segmentData[segment] = data;
    }

    private void setStart(int segment, int i, int start) {
        starts[segment][i] = start;
    }

    private void setStarts(int segment, int[] data) {
        starts[segment] = data;
    }

    private void setEnd(int segment, int i, int end) {
        ends[segment][i] = end;
    }

    private void setEnds(int segment, int[] data) {
        ends[segment] = data;
    }

    @Override
    public final String search(String ip) throws LicenseException {

        // acquire runs on every call before parsing, including calls whose address parseIPv6 then
        // rejects.
        this.licenseGuard.acquire();

        // b is a pooled per-thread array that the next parseIPv6 on this thread overwrites, so it
        // is used only within this call.
        byte[] b = parseIPv6(ip);
        int s = b.length-1;

        int h = 0;
        // An empty key (the all-zero address) or a length with no table goes straight to the
        // reserved ranges.
        if (s < 0 || starts[s] == null){
            return findIp(b);
        }
        //取得索引段标记
        if(b.length == 1) {
            // A one-byte key uses its single byte as slot, so only slots 0 to 255 of table 0 are
            // reached; longer keys use the first two bytes, so 0x20 0x01 gives slot 8193.
            h = b[0]&0xff;
        } else {
            h = ((b[0]&0xff)<<8)+(b[1]&0xff);
        }

        int start = starts[s][h];
        int end = ends[s][h];

        if(start < 0) {
            return findIp(b);
        }
        // Yields a content index, or -1 when the key falls outside the candidate row.
        int i = binarySearch(start, end, b);

        // 找到，直接返回内容
        if(i >= 0) {
            return contents[i];
        }
        // 未找到，可能是 IPv4 的映射地址、IPv6 的保留地址等
        else {
            return findIp(b);
        }
    }

    /**
     * Maps a reserved-range hit to its content, or null when no range holds the key.
     */
    private String findIp(byte[] ip){
        int i = findReservedIndex(ip);
        if (i==-1) return null;
        return contents[i];
    }

    /**
     * 找到包含于保留IP段内的IP，返回其结果索引，未找到返回 -1
     */
    private int findReservedIndex(byte[] ip){
        // Keys and bounds carry no leading zero bytes, so a longer array is a larger number and
        // byte lengths settle most cases before any byte compare.
        if (reservedRanges == null || reservedRanges.isEmpty()) return -1;
        int keyLength = ip.length;

        ranges:
        for (IpRange range : reservedRanges) {
            int lowerLength = range.lowerBound.length;
            int upperLength = range.upperBound.length;

            if (lowerLength > keyLength || upperLength < keyLength) continue;

            // With a length strictly between the bounds' lengths the key is inside, for example
            // key [0x01] against bounds [] and [0x01, 0x00].
            if (lowerLength < keyLength &&  upperLength > keyLength) {
                return range.resultIndex;
            }

            if (lowerLength == keyLength) {
                // An empty key equals an empty lower bound, and every upper bound is at least as
                // long, so it matches.
                if (keyLength == 0){
                    return range.resultIndex;
                }
                // The first differing byte decides: a key below the lower bound is outside the
                // range, and one at or above it is still checked against an upper bound of its
                // length.
                for (int i = 0; i < keyLength; i++) {
                    if ((range.lowerBound[i]&0xff) < (ip[i]&0xff)){
                        break;
                    } else if ((range.lowerBound[i]&0xff) > (ip[i]&0xff)){
                        continue ranges;
                    }
                }
                // The key is at or above the lower bound here; a longer upper bound settles the
                // match, and an equal-length one is compared next.
                if (upperLength > keyLength) {
                    return range.resultIndex;
                }
            }

            if (upperLength == keyLength) {
                // Same length as the upper bound: the first differing byte decides, and a key
                // equal in every byte is inside.
                for (int i = 0; i < keyLength; i++) {
                    if ((range.upperBound[i]&0xff) > (ip[i]&0xff)){
                        return range.resultIndex;
                    } else if ((range.upperBound[i]&0xff) < (ip[i]&0xff)){
                        break;
                    } else if (i == keyLength-1 && (range.upperBound[i]&0xff) == (ip[i]&0xff)){
                        return range.resultIndex;
                    }
                }
            }
        }
        return -1;
    }


    /**
     * 在索引区进行二分查找
     */
    private final int binarySearch(int low, int high, byte[] ip) {
        // Rows come from the segment for this key length, and search passes the slot's start and
        // end row numbers. For keys of 1 or 2 bytes a row holds only a content index, and row high
        // is taken directly.
        byte[] data = this.getSegmentData(ip.length - 1);

        // 只有两个字节，Ipv6原始网段。 直接取原记录
        if (ip.length <= 2)
            return readInt(data, high * offsetWidth, offsetWidth);

        // 每行的字节数： 公共前缀的长度*2（start/end） + 2（索引项长度）
        int rowLen = (ip.length - 2 << 1)  + offsetWidth;
        // For longer keys a row holds key bytes 2 onward for a first field, then for a second
        // field, then the content index. With a 4-byte key and offsetWidth 2 each row has 6 bytes,
        // so row 3 starts at 18, its second field at 20 and its index at 22. The loop stops on a
        // row whose first field equals the key tail; otherwise order ends at the lowest probed row
        // whose first field is above it.
        int result = -2;
        int order = high;
        while(low <= high) {
            int curFP = low+high >> 1;
            int p = curFP * rowLen;
            result = compareAt(data, p, ip, 2);

            if(result == 0) {
                order = curFP;
                break;
            } else {
                if(result > 0) {
                    // 索引项大于 ip，向左收缩
                    order = curFP;
                    // At row 0 high cannot go lower, so the loop stops with order 0.
                    if(curFP != 0) {
                        high = curFP - 1;
                    } else {
                        break;
                    }
                } else {
                    // 索引项小于 ip，向右收缩
                    low = curFP + 1;
                }
            }
        }
        int p = order * rowLen;	//候选行
        // Without an exact hit the key must also be at or above the candidate row's second field;
        // below it, -1 sends search to the reserved ranges.
        if(result != 0) {
            int overlay = p + ip.length - 2;
            int s = 2;
            while(s < ip.length) {
                int a = ip[s] & 0xFF;
                int b = data[overlay + s - 2] & 0xFF;
                if(a < b)
                    return -1;
                if(a > b)
                    break;
                s++;
            }
        }

        // The content index sits after the two fields, at p + 2 * (length - 2).
        return readInt(data, p + (ip.length - 2 << 1), offsetWidth);
    }

    /**
     * 读取索引区数字，l 为字节宽度（2 或 3）
     */
    private static int readInt(byte[] b, int p, int l) {
        // Unsigned big-endian read of 2 or 3 bytes: 0x01 0x2C gives 300, and 0x01 0x00 0x00 gives
        // 65536.
        if (l == 2)
            return (int)(b[p++] << 8 & 65280L | (long)(b[p] & 255));
        else
            return (int)(b[p++] << 16 & 16711680L | b[p++] << 8 & 65280L | (long)(b[p] & 255));
    }

    private static byte[] parseIPv6(String ipAddress) {
        if (ipAddress == null) {
            throw new IllegalArgumentException("Attempted to parse null address");
        } else {
            int len = ipAddress.length();
            // 39 is eight 4-digit groups plus seven colons; only lowercase hex digits and ':' pass
            // the checks below.
            if (ipAddress.length() < 2) {
                throw new IllegalArgumentException(String.format("Invalid length - the string %s is too short to be an IPv6 address", ipAddress));
            } else if (len > 39) {
                throw new IllegalArgumentException(String.format("Invalid length - the string %s is too long to be an IPv6 address. Length: %d", ipAddress, ipAddress.length()));
            } else {
                int partidx = 0;
                int lenPart = 0;
                // Index just after '::'; the initial len + 2 keeps the backward pass from running
                // when no '::' is seen.
                int afterDoubleSemicolonIndex = len + 2;
                byte[][] bytePool;
                // Arrays come from a per-thread pool indexed by length, so the returned array is
                // shared and rewritten by the next call on the same thread.
                if ((bytePool = pool.get()) == null) {
                    initPool();
                    bytePool = pool.get();
                }
                byte[] ipAddressBytes = null;
                int addrIdx = 0;
                // 当前段已写入的字节数
                int partBytes = 0;
                // 当前段的十六进制位数
                int partDigits = 1;
                // left counts 2 bytes per group parsed before '::', and later marks where the zero
                // gap behind those groups starts.
                int left = 0;

                for(int i = 0; i < len; ++i) {
                    char ch;
                    if (isHexDigit(ch = ipAddress.charAt(i))) {
                        // Zero digits before the first non-zero digit are skipped, which drops
                        // leading zero bytes.
                        if (ch == '0' && ipAddressBytes == null) {
                            continue;
                        }

                        if (lenPart == 0) {
                            // At the start of a group, looks ahead to count its digits (1 to 4);
                            // lenPart then starts at 4 - digits so each digit lands on its nibble.
                            int k = i + 1;
                            if (k < len && ipAddress.charAt(k++) != ':') {
                                ++partDigits;
                                if (k < len && ipAddress.charAt(k++) != ':') {
                                    ++partDigits;
                                    if (k < len && ipAddress.charAt(k) != ':') {
                                        ++partDigits;
                                    }
                                }
                            }

                            left += 2;
                            lenPart = 4 - partDigits;
                        }

                        if (ipAddressBytes == null) {
                            // The first non-zero digit fixes the result length: 2 bytes per
                            // remaining group plus 1 or 2 for this group, so "1:2::" gets
                            // bytePool[7 * 2 + 1], 15 bytes.
                            ipAddressBytes = bytePool[(7 - partidx << 1) + (partDigits > 2 ? 2 : 1)];
                        }

                        ++lenPart;
                        if (lenPart > 4) {
                            throw new IllegalArgumentException(String.format("Ipv6 address %s parts must contain no more than 16 bits (4 hex digits)", ipAddress));
                        }

                        byte digit;
                        if (ch >= 'a') {
                            // ASCII arithmetic: 'a' - 87 = 10 and '0' - 48 = 0.
                            digit = (byte)(ch - 87);
                        } else {
                            digit = (byte)(ch - 48);
                        }

                        // Once output has started, a short group needs a zero high byte inserted
                        // so it still fills 2 bytes.
                        if (partDigits == 1 && lenPart == 4 && addrIdx > 0) {
                            ipAddressBytes[addrIdx] = 0;
                            ++partBytes;
                            ++addrIdx;
                        }

                        if (partDigits == 2 && lenPart == 3 && addrIdx > 0) {
                            ipAddressBytes[addrIdx] = 0;
                            ++partBytes;
                            ++addrIdx;
                        }

                        // Odd digit positions set the high nibble, and even ones OR in the low
                        // nibble and advance.
                        if (lenPart == 1 || lenPart == 3) {
                            ipAddressBytes[addrIdx] = (byte)(digit << 4);
                        }

                        if (lenPart == 2 || lenPart == 4) {
                            if (partDigits == 1 || lenPart == 2 && partDigits == 3) {
                                ipAddressBytes[addrIdx] = 0;
                            }

                            ipAddressBytes[addrIdx] |= digit;
                            ++partBytes;
                            ++addrIdx;
                        }
                    } else {
                        if (ch != ':') {
                            throw new IllegalArgumentException(String.format("Ipv6 address %s illegal character: %c at index %d", ipAddress, ch, i));
                        }

                        // On ':' the write index moves past any bytes the group left unwritten.
                        if (ipAddressBytes != null && addrIdx != 1) {
                            addrIdx += 2 - partBytes;
                        }

                        partBytes = 0;
                        partDigits = 1;
                        ++partidx;
                        lenPart = 0;
                        // On '::' the forward pass stops, and the rest is parsed from the end.
                        if (i < len - 1 && ipAddress.charAt(i + 1) == ':') {
                            afterDoubleSemicolonIndex = i + 2;
                            break;
                        }
                    }
                }

                // No non-zero digit before '::' means the full 16-byte array is filled from the
                // back.
                if (ipAddressBytes == null) {
                    ipAddressBytes = bytePool[16];
                }

                int lastFilledPartIndex = partidx - 1;
                int idx = ipAddressBytes.length - 1;
                int tbIndex = idx;
                int visibleEndIdx = idx;
                // The backward pass fills bytes from the end, low nibble first, counting groups
                // down from 7; reaching a group already filled forward means more than 8 groups.
                // visibleEndIdx follows the leftmost non-zero digit for trimming.
                partidx = 7;

                // 从末尾反向解析 "::" 之后的部分
                for(int i = len - 1; i >= afterDoubleSemicolonIndex; --i) {
                    char ch;
                    if (isHexDigit(ch = ipAddress.charAt(i))) {
                        if (partidx <= lastFilledPartIndex) {
                            throw new IllegalArgumentException(String.format("Ipv6 address %s too many parts. Expected 8 parts", ipAddress));
                        }

                        ++lenPart;
                        if (lenPart > 4) {
                            throw new IllegalArgumentException(String.format("Ipv6 address %s parts must contain no more than 16 bits (4 hex digits)", ipAddress));
                        }

                        byte digit;
                        if (ch >= 'a') {
                            digit = (byte)(ch - 87);
                        } else {
                            digit = (byte)(ch - 48);
                        }

                        if (lenPart == 1 || lenPart == 3) {
                            --tbIndex;
                            ipAddressBytes[idx] = digit;

                        }

                        if (lenPart == 2 || lenPart == 4) {
                            ipAddressBytes[idx] |= (byte)(digit << 4);
                            ++partBytes;
                            --idx;
                        }

                        if (ch != '0') {
                            visibleEndIdx = tbIndex;
                        }
                    } else {
                        if (ch != ':') {
                            throw new IllegalArgumentException(String.format("Ipv6 address %s illegal character: %c at index %d", ipAddress, ch, i));
                        }

                        if (lenPart < 3) {
                            --tbIndex;
                        }

                        idx -= 2 - partBytes;
                        partBytes = 0;
                        --partidx;
                        lenPart = 0;
                    }
                }

                // With nothing before '::' the result keeps only the bytes after visibleEndIdx:
                // "::1" gives visibleEndIdx 14 and the 1-byte result [0x01], and "::" gives the
                // empty array.
                if (left == 0) {
                    int trimmedLength = 16 - visibleEndIdx - 1;
                    if (trimmedLength <= 0) {
                        return bytePool[0];
                    }
                    byte[] ipAddressTrimmed = bytePool[trimmedLength];

                    for(int i = 0; i < ipAddressTrimmed.length; ++i) {
                        ipAddressTrimmed[i] = ipAddressBytes[visibleEndIdx + i + 1];
                    }

                    ipAddressBytes = ipAddressTrimmed;
                } else if (left != tbIndex) {
                    for(int i = left; i <= tbIndex; ++i) {
                        ipAddressBytes[i] = 0;
                    }
                }

                return ipAddressBytes;
            }
        }
    }

    /**
     * Lowercase only, so uppercase letters are reported as illegal characters.
     */
    private static final boolean isHexDigit(char token) {
        return token >= '0' && token <= '9' || token >= 'a' && token <= 'f';
    }

    /**
     * Slot i holds an array of length i, from 0 to 16, created once per thread.
     */
    private static final void initPool() {
        byte[][] bytePool = new byte[17][];

        for(int i = 0; i < 17; ++i) {
            bytePool[i] = new byte[i];
        }

        pool.set(bytePool);
    }

    /**
     * Compares row bytes from nfp with key bytes from index 2 as unsigned values, returning the
     * difference at the first mismatch, or 0 when all ip.length - 2 bytes are equal.
     */
    private static int compareAt(byte[] netData, int nfp, byte[] ip,
                                 int ipStart) {
        int k = 0;
        for (int i = nfp; i < nfp + ip.length; i++) {
            if (netData[i] != ip[k + 2])
                return (netData[i] & 0xFF) - (ip[k + 2] & 0xFF);
            k++;
            if (2 + k == ip.length)
                return 0;
        }
        return 0;
    }

    private static boolean matchesPrefix(byte[] ip, int from, byte[] data,
                                  int start) {
        int s = 2;
        while(s < ip.length) {
            int a = ip[s] & 0xFF;
            int b = data[start + s - 2] & 0xFF;
            if(a < b)
                return false;
            if(a > b)
                return true;
            s++;
        }
        return true;
    }

    /**
     * One reserved range: inclusive bounds in the byte form from parseIpBytes, and the contents
     * index returned when an address falls inside.
     */
    static final class IpRange {
        /// <summary>
        /// 下限
        /// </summary>
        public byte[] lowerBound;
        /// <summary>
        /// 上限
        /// </summary>
        public byte[] upperBound;
        /// <summary>
        /// 段对应的结果索引
        /// </summary>
        public int resultIndex;
    }
}
