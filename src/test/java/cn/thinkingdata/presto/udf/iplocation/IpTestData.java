package cn.thinkingdata.presto.udf.iplocation;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the test data the file-sync stand-in serves: ipdb files (ipip.net format, language CN,
 * IPv4) and a jieba user dictionary.
 */
final class IpTestData {
    private IpTestData() {
    }

    /**
     * Each row is "ip, country code, country, province, city, isp", tab-separated; the ip gets
     * the other five as its /32 record.
     */
    static void writeIpdb(Path file, String... rows) throws IOException {
        // a child is a node index, -1 for none, or -2 - offset of a record
        List<int[]> nodes = new ArrayList<>();
        nodes.add(new int[] {-1, -1});
        int node = 0;
        // IPv4 lookups start where the IPv4-mapped prefix (80 zero bits, 16 one bits) leads
        for (int i = 0; i < 96; i++) {
            nodes.add(new int[] {-1, -1});
            nodes.get(node)[i >= 80 ? 1 : 0] = nodes.size() - 1;
            node = nodes.size() - 1;
        }
        int v4Root = node;
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        // offset 0 would read as "no record"
        records.write(new byte[2]);
        for (String row : rows) {
            String[] parts = row.split("\t", 2);
            byte[] record = parts[1].getBytes(StandardCharsets.UTF_8);
            int leaf = -2 - records.size();
            records.write(record.length >> 8);
            records.write(record.length);
            records.write(record);
            node = v4Root;
            String[] octets = parts[0].split("\\.");
            for (int bit = 0; bit < 32; bit++) {
                int side = (Integer.parseInt(octets[bit / 8]) >> (7 - bit % 8)) & 1;
                if (bit == 31) {
                    nodes.get(node)[side] = leaf;
                } else {
                    if (nodes.get(node)[side] == -1) {
                        nodes.add(new int[] {-1, -1});
                        nodes.get(node)[side] = nodes.size() - 1;
                    }
                    node = nodes.get(node)[side];
                }
            }
        }
        int count = nodes.size();
        byte[] meta = ("{\"build\":1,\"ip_version\":1,\"languages\":{\"CN\":0},\"node_count\":" + count
                + ",\"total_size\":" + (count * 8 + records.size())
                + ",\"fields\":[\"country_code\",\"country_name\",\"region_name\",\"city_name\",\"isp_domain\"]}")
                .getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(meta.length);
        out.write(meta);
        for (int[] children : nodes) {
            for (int child : children) {
                out.writeInt(child >= 0 ? child : child == -1 ? count : count - 2 - child);
            }
        }
        records.writeTo(out);
        write(file, bytes.toByteArray());
    }

    static void write(Path file, byte[] content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }
}
