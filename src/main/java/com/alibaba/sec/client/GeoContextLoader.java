/*
 * Turns a license file and an encrypted data file into the shared search context. The license is
 * checked first through a timestamp token. Then the body of the file after a 2048-byte header is
 * RC4-decrypted with a 16-byte key taken from that header. A length-prefixed JSON meta block at
 * the start of the decrypted data supplies the version, the stored properties, the data type and
 * an MD5 checksum. That checksum is compared with the data after the meta bytes are zeroed. The
 * requested properties are narrowed to the stored ones, and everything is packed into a
 * SecContext.
 */
package com.alibaba.sec.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sec.config.SecConfig;
import com.alibaba.sec.context.SecContext;
import com.alibaba.sec.domain.FastGeoConf;
import com.alibaba.sec.domain.FastMetaInfo;
import com.alibaba.sec.exception.FastIPGeoErrorCodeEnum;
import com.alibaba.sec.exception.FastIPGeoException;
import com.alibaba.sec.license.client.LicenseClient;
import com.alibaba.sec.license.exception.LicenceErrorCodeEnum;
import com.alibaba.sec.license.exception.LicenseException;
import com.alibaba.sec.license.util.TimestampTokenUtil;
import com.alibaba.sec.util.BigEndianReader;
import com.alibaba.sec.util.GeoCoordinateUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class GeoContextLoader {

    /**
     * Package-private and called by the client constructor. It changes geoConf by replacing its
     * property set.
     */
    static SecContext loadContext(FastGeoConf geoConf) throws LicenseException, FastIPGeoException {

        // 校验license文件信息，是否在正常范围内
        LicenseClient licenseClient = LicenseClient.getInstance(geoConf.getLicenseFilePath());
        String ivKey = licenseClient.getIdOrRandom();
        // The id-or-random value from the license is verified as a timestamp token. A failed check
        // stops loading before the data file is read.
        boolean result = TimestampTokenUtil.verifyToken(ivKey);
        if (!result) {
            throw new LicenseException(LicenceErrorCodeEnum.LICENSE_INVALID);
        }

        // 开始加载dat文件
        byte[] content;
        try {
            // 1, 读取数据文件的全部内容
            Path path = Paths.get(geoConf.getDataFilePath());
            // The whole file is held in memory. A file shorter than 2048 bytes makes the array
            // size negative, and that failure, like any read or cipher failure, is reported as
            // INVALID_DAT.
            byte[] allContent = Files.readAllBytes(path);
            // 2，2048之后开始加解密geo数据，同时获取geo加解密key
            int dataLength = allContent.length - 2048;
            byte[] header = new byte[2048];
            byte[] geoRc4Key = new byte[16];
            byte[] readContent = new byte[allContent.length - 2048];
            // 读取2048字节的头部数据
            System.arraycopy(allContent, 0, header, 0, 2048);
            // 读取rc4密钥, offset偏移后读取rc4密钥数据，从第714开始
            System.arraycopy(header, 714, geoRc4Key, 0, 16);
            // 读取业务数据，开始偏离2048的位置
            System.arraycopy(allContent, 2048, readContent, 0, dataLength);
            // rc4解密数据
            SecretKeySpec secretKey = new SecretKeySpec(geoRc4Key, "RC4");
            // RC4 is a stream cipher, so content has the same length as the encrypted body, and
            // the searchers index this decrypted body.
            Cipher cipher = Cipher.getInstance("RC4");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            content = cipher.doFinal(readContent);
        } catch (Exception e) {
            // The cause is dropped, so every failure in this block reports the same code.
            throw  new FastIPGeoException(FastIPGeoErrorCodeEnum.INVALID_DAT);
        }


        // 读取meta 信息
        int metaLength = (int) BigEndianReader.readLong(content, 0);
        // The meta length is read at offset 0 and the JSON starts at offset 4. For example, a
        // length of 300 selects bytes 4 to 303.
        byte[] metaBytes = Arrays.copyOfRange(content, 4, metaLength + 4);
        String metas = new String(metaBytes, SecConfig.utf8Charset);
        JSONObject metaJson = JSON.parseObject(metas);
        // 版本号信息
        String version = metaJson.getString("version");
        // 存储的属性列表
        List<String> storeProperties = metaJson.getJSONArray("storedProperties").toJavaList(String.class);

        // 校验数据类型是否与license一致
        String dataType = metaJson.getString("dataType");
        // The meta type must equal the name of the license's enum exactly, for example ipv4.
        if (!dataType.equals(licenseClient.getDataType().name())) {
            throw new FastIPGeoException(FastIPGeoErrorCodeEnum.NOT_MATCH);
        }

        //4 开始校验check validate值
        Arrays.fill(content, 0, metaLength + 4, (byte)0);
        // Zeroing the meta region means the digest covers the data with those bytes set to zero.
        // This lets the stored checksum sit inside the data it protects. The zeroed bytes stay
        // zero in the content passed to the context.
        String checksum = GeoCoordinateUtil.digestMd5(content);
        // A null digest counts as a mismatch.
        if (Objects.isNull(checksum) || !checksum.equals(metaJson.getString("checksum"))) {
            throw new FastIPGeoException(FastIPGeoErrorCodeEnum.INVALID_DAT);
        }

        // 5 校验主题信息是否在给定的列表中
        Set<String> properties = geoConf.getProperties();
        Set<String> metaPros = new HashSet<>(storeProperties);
        // A null or empty request selects every stored property. Otherwise the caller's own set is
        // intersected in place, so unknown names are dropped; if none match, the set ends up
        // empty.
        if (Objects.isNull(properties) || properties.isEmpty()) {
            properties = metaPros;
        }
        else {
            properties.retainAll(metaPros);
        }
        geoConf.setProperties(properties);

        // 6 封装检索上下文
        FastMetaInfo fastMetaInfo = new FastMetaInfo();
        fastMetaInfo.setStoredProperties(storeProperties);
        fastMetaInfo.setVersion(version);

        // The searchers read this context, which holds the content with its meta bytes zeroed, the
        // narrowed configuration, the license client and the meta info.
        SecContext secContext = new SecContext();
        secContext.setRawData(content);
        secContext.geoConf = geoConf;
        secContext.licenseClient = licenseClient;
        secContext.metaInfo = fastMetaInfo;

        return secContext;
    }
}
