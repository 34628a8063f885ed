package cn.thinkingdata.presto.udf.iplocation;

import cn.thinkingdata.presto.udf.AbstractUdfTest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.filesync.FileSyncServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ip location and word split functions, with their data served by the file-sync stand-in
 * (resolved through stubs/hosts) from a temporary folder.
 */
class IpLocationTest extends AbstractUdfTest {
    private static final String IP_DIR = "data/home/ta/ip_data_ta/";
    private static final String DICT = "data/split_word.dict";

    @TempDir
    static Path root;
    private static FileSyncServer server;

    @BeforeAll
    static void serve() throws IOException {
        writeZh("杭州市");
        writeEn("Hangzhou");
        writeDict("数数科技 2000 nz\n");
        IpTestData.write(root.resolve(IP_DIR + "ipv4.dex"), new byte[4096]);
        IpTestData.write(root.resolve(IP_DIR + "ipv4.lic"),
                Base64.getEncoder().encode("0123456789abcdefnot-a-licence".getBytes(StandardCharsets.UTF_8)));
        server = new FileSyncServer(19038, root);
    }

    @AfterAll
    static void stop() throws IOException {
        server.close();
    }

    private static void writeZh(String hangzhou) throws IOException {
        IpTestData.writeIpdb(root.resolve(IP_DIR + "aw.ipdb"),
                "1.2.3.4\tCN\t中国\t广东省\t深圳市\t电信",
                "5.6.7.8\tCN\t中国\t中国香港\t\t",
                "8.8.8.8\tUS\t美国\t加利福尼亚州\t山景城\t",
                "9.9.9.9\tCN\t中国\t浙江省\t" + hangzhou + "\t移动");
    }

    private static void writeEn(String hangzhou) throws IOException {
        IpTestData.writeIpdb(root.resolve(IP_DIR + "aw_en.ipdb"),
                "5.6.7.8\tCN\tChina\tHongkong\tHongkong\t",
                "8.8.8.8\tUS\tUnited States\tCalifornia\tMountain View\tGoogle",
                "9.9.9.9\tCN\tChina\tZhejiang\t" + hangzhou + "\tChina Mobile");
    }

    private static void writeDict(String lines) throws IOException {
        IpTestData.write(root.resolve(DICT), lines.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void getIpLocation() {
        assertEquals(List.of("CN", "中国", "广东", "深圳", "电信"), value("SELECT get_ip_location('1.2.3.4', 'zh', true)"));
        assertEquals(List.of("HK", "中国", "香港", "", ""), value("SELECT get_ip_location('5.6.7.8', 'zh', false)"));
        assertEquals(List.of("US", "美国", "加利福尼亚州", "山景城"), value("SELECT get_ip_location('8.8.8.8')"));
        assertEquals(List.of("HK", "China", "Hongkong", "Hongkong"), value("SELECT get_ip_location('5.6.7.8', 'EN')"));
        assertEquals(List.of("US", "United States", "California", "Mountain View", "Google"),
                value("SELECT get_ip_location('8.8.8.8', 'en', true)"));
        // an invalid address: Chinese gives the 未知 placeholders, English empty fields
        assertEquals(List.of("", "未知", "未知", "未知"), value("SELECT get_ip_location('1.2.3.256')"));
        assertEquals(List.of("", "", "", ""), value("SELECT get_ip_location('not an ip', 'en')"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> query("SELECT get_ip_location('1.2.3.4', 'fr')"));
        assertTrue(e.getMessage().contains("in the following scope: [zh, en]"), e.getMessage());
    }

    @Test
    void flushIpCacheReloads() throws IOException {
        assertEquals("杭州", ((List<?>) value("SELECT get_ip_location('9.9.9.9', 'zh')")).get(3));
        assertEquals("Hangzhou", ((List<?>) value("SELECT get_ip_location('9.9.9.9', 'en')")).get(3));
        writeZh("杭州西湖市");
        writeEn("West Lake");
        // still cached until flushed
        assertEquals("杭州", ((List<?>) value("SELECT get_ip_location('9.9.9.9', 'zh')")).get(3));
        assertEquals(1L, value("SELECT flush_ip_cache('zh')"));
        assertEquals("杭州西湖", ((List<?>) value("SELECT get_ip_location('9.9.9.9', 'zh')")).get(3));
        assertEquals("Hangzhou", ((List<?>) value("SELECT get_ip_location('9.9.9.9', 'en')")).get(3));
        assertEquals(1L, value("SELECT flush_ip_cache()"));
        assertEquals("West Lake", ((List<?>) value("SELECT get_ip_location('9.9.9.9', 'en')")).get(3));
    }

    @Test
    void ipdbThatCannotBeLoadedFailsTheQuery() throws IOException {
        Path zh = root.resolve(IP_DIR + "aw.ipdb");
        Path en = root.resolve(IP_DIR + "aw_en.ipdb");
        Files.move(zh, root.resolve(IP_DIR + "aw.ipdb.away"));
        Files.move(en, root.resolve(IP_DIR + "aw_en.ipdb.away"));
        try {
            // the server answers nothing for a missing file; no row may come back blank
            assertEquals(1L, value("SELECT flush_ip_cache()"));
            assertThrows(RuntimeException.class, () -> query("SELECT get_ip_location('8.8.8.8', 'zh')"));
            assertThrows(RuntimeException.class, () -> query("SELECT get_ip_location('8.8.8.8', 'en')"));
        } finally {
            Files.move(root.resolve(IP_DIR + "aw.ipdb.away"), zh);
            Files.move(root.resolve(IP_DIR + "aw_en.ipdb.away"), en);
        }
        assertEquals("US", ((List<?>) value("SELECT get_ip_location('8.8.8.8', 'en')")).get(0));
    }

    @Test
    void splitWord() {
        List<?> words = (List<?>) value("SELECT split_word('我在数数科技上班')");
        assertTrue(words.contains("数数科技"), words.toString());
        assertEquals(List.of("我"), value("SELECT split_word('我')"));
    }

    @Test
    void flushDictCacheReloads() throws IOException {
        assertFalse(((List<?>) value("SELECT split_word('他爱吃蓝莓芝士派')")).contains("蓝莓芝士派"));
        writeDict("数数科技 2000 nz\n蓝莓芝士派 2000 nz\n");
        assertEquals(1L, value("SELECT flush_dict_cache()"));
        assertTrue(((List<?>) value("SELECT split_word('他爱吃蓝莓芝士派')")).contains("蓝莓芝士派"));
    }

    @Test
    void ipLocationV1RefusesTheLicence() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> query("SELECT get_ip_location_v1('1.2.3.4')"));
        assertTrue(e.getMessage().startsWith("init ip db file failed: "), e.getMessage());
        assertTrue(e.getMessage().contains("LicenseException: license无效"), e.getMessage());
        assertEquals(1L, value("SELECT flush_ip_cache_v1()"));
    }
}
