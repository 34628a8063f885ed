/*
 * Loads an encrypted license file, enforces its validity and request rate, and re-checks it in the
 * background. getInstance keeps one client per file path. The constructor calls reload, which
 * verifies the license, builds a Guava RateLimiter from its rate limit and schedules a periodic
 * check that writes the outcome into status. acquire reads that shared status on every call.
 * readLicense is the common decoding path: Base64, then AES with a key taken from the file itself,
 * then JSON, then RSA decryption of the cipher bytes into the license entity.
 */
package com.alibaba.sec.license.client;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sec.license.util.AesUtil;
import com.alibaba.sec.license.util.RsaUtil;
import com.alibaba.sec.license.util.TimestampTokenUtil;
import com.alibaba.sec.license.domain.CipherEntity;
import com.alibaba.sec.license.domain.CipherLicense;
import com.alibaba.sec.license.domain.License;
import com.alibaba.sec.license.enums.DataType;
import com.alibaba.sec.license.exception.LicenceErrorCodeEnum;
import com.alibaba.sec.license.exception.LicenseException;
import com.google.common.util.concurrent.RateLimiter;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

public final class LicenseClient {
    private final String licenseFilePath;
    private RateLimiter rateLimiter;
    /**
     * True when the license rate limit is "-1". In that case rateLimiter stays null and acquire
     * skips it.
     */
    private boolean unlimited;
    /**
     * 0 means the last background check passed. Any other value is an error code that acquire
     * turns back into an exception.
     */
    private AtomicInteger status = new AtomicInteger(0);

    private final ScheduledThreadPoolExecutor scheduler =
            new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder().setDaemon(true)
                    .setNameFormat("ip-geo-lsncheck-thread-%d").build());

    private static volatile ConcurrentMap<String, LicenseClient> instances = new ConcurrentHashMap<>();

    /**
     * Any load failure, including an invalid license, is wrapped in a RuntimeException, so
     * getInstance fails unchecked.
     */
    private LicenseClient(String licenseFilePath) {
        this.licenseFilePath = licenseFilePath;
        try {
            this.reload(licenseFilePath);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Double-checked locking on the class prevents building a second client, and with it a second
     * scheduler, for the same path.
     */
    public static LicenseClient getInstance(String licenseFilePath) {
        if (instances.get(licenseFilePath) == null) {
            synchronized (LicenseClient.class) {
                if (instances.get(licenseFilePath) == null) {
                    final LicenseClient licenseClient = new LicenseClient(licenseFilePath);
                    instances.put(licenseFilePath, licenseClient);
                }
            }
        }

        return instances.get(licenseFilePath);
    }

    private final boolean reload(String licenseFilePath) throws Exception {
        CipherLicense cipherLicense = loadValidLicense(licenseFilePath);

        final String lsnRateLimit = cipherLicense.entity.getRateLimit();
        // Any other value must parse as an integer number of permits per second. A non-numeric
        // value makes Integer.valueOf throw.
        unlimited = "-1".equals(lsnRateLimit);
        if (!unlimited) {
            final Integer rl = Integer.valueOf(lsnRateLimit);
            rateLimiter = RateLimiter.create(rl.doubleValue());
        }

        this.scheduleCheck(licenseFilePath);
        return true;
    }

    private final CipherLicense loadValidLicense(String licenseFilePath) throws IOException, LicenseException {
        CipherLicense licenseSecret = readLicense(licenseFilePath);
        // Here an unverified token throws LICENSE_INVALID. checkLicense returns an UNKNOWN
        // exception instead.
        if (!TimestampTokenUtil.verifyToken(licenseSecret.verifyAndRenew())) {
            throw new LicenseException(LicenceErrorCodeEnum.LICENSE_INVALID);
        }
        return licenseSecret;
    }

    /**
     * Returns null when the license is valid and an unthrown exception when it is not, so the
     * scheduled task can map either outcome to a code. Read and decrypt failures still propagate.
     */
    private final LicenseException checkLicense(String licenseFilePath) throws IOException, LicenseException {
        CipherLicense licenseSecret = readLicense(licenseFilePath);
        if (TimestampTokenUtil.verifyToken(licenseSecret.verifyAndRenew())) {
            return null;
        }

        return new LicenseException(LicenceErrorCodeEnum.UNKNOWN);
    }

    private final boolean scheduleCheck(String licenseFilePath) {
        // The first run comes one minute after scheduling, then each run follows 30 minutes after
        // the previous one ends. Every exception is caught because one escaping the task would
        // stop all later runs.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                LicenseException licenseException = this.checkLicense(licenseFilePath);
                Integer code = Objects.isNull(licenseException) ? 0 : licenseException.getErrorCode().getCode();
                status.set(code);
            } catch (LicenseException ex) {
                status.set(ex.getErrorCode().getCode());
            } catch (Exception e) {
                status.set(LicenceErrorCodeEnum.UNKNOWN.getCode());
            }
        }, 1, 30, TimeUnit.MINUTES);
        return true;
    }

    // strips 77 characters of padding from both ends of the stored key
    private static String trimPublicKey(String pbk) {
        return StringUtils.substring(pbk, 77, pbk.length() - 77);
    }

    private static String extractPassword(String fileContent) {
        return StringUtils.substring(fileContent, 0, 16);
    }

    private static String extractPayload(String fileContent) {
        return StringUtils.substring(fileContent, 16);
    }

    private final CipherLicense readLicense(String licenseFilePath) throws LicenseException, IOException {
        final byte[] fileContentPlainBytes = Base64.decodeBase64(Files.readAllBytes(Paths.get(licenseFilePath)));

        String fileContent = new String(fileContentPlainBytes, StandardCharsets.UTF_8);
        // The first 16 characters of the decoded text are the AES password, and everything from
        // index 16 on is the encrypted payload.
        final String aesPassword = extractPassword(fileContent);
        final String encryptedPayload = extractPayload(fileContent);
        final String decryptedJson = AesUtil.decrypt(encryptedPayload, aesPassword);
        final License license = JSONObject.parseObject(decryptedJson, License.class);
        final byte[] cipherBytes = license.getCipherBytes();
        final String plainPublicKey = trimPublicKey(license.publicKey);
        // The trimmed public key RSA-decrypts the cipher bytes into the JSON holding rate limit,
        // data type, id and token.
        CipherEntity cipherEntity = JSONObject.parseObject(RsaUtil.decrypt(plainPublicKey, cipherBytes), CipherEntity.class);
        CipherLicense cipherLicense = new CipherLicense(license.sign, plainPublicKey, cipherBytes, cipherEntity);
        return cipherLicense;
    }

    /**
     * The status check comes first, so a failed background check blocks even unlimited licenses.
     * tryAcquire does not wait, so a call that finds no permit throws at once.
     */
    public final boolean acquire() throws LicenseException {
        if (this.status.get() != 0) {
            throw new LicenseException(LicenceErrorCodeEnum.getByCode(status.get()));
        }
        if (unlimited) {
            return true;
        }
        if (!this.rateLimiter.tryAcquire()) {
            throw new LicenseException(LicenceErrorCodeEnum.LICENSE_ERR_RATELIMIT);
        }
        return true;
    }

    /**
     * Rereads the file on every call. It returns a fresh token while the license verifies, and
     * otherwise a 32-character random string, also on LicenseException or IOException.
     */
    public final String getIdOrRandom() {
        String rnd = RandomStringUtils.randomAlphanumeric(32);
        try {
            CipherLicense licenseSecret = this.readLicense(licenseFilePath);
            if (TimestampTokenUtil.verifyToken(licenseSecret.verifyAndRenew())) {
                return TimestampTokenUtil.generateToken();
            } else {
                return rnd;
            }
        } catch (LicenseException e) {
            return rnd;
        } catch (IOException e) {
            return rnd;
        }
    }

    public final DataType getDataType() {
        try {
            CipherLicense licenseSecret = this.readLicense(licenseFilePath);
            return licenseSecret.entity.getDataType();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks the entity's stored token directly instead of the one from verifyAndRenew. A failure
     * surfaces as a wrapped RuntimeException.
     */
    public final String getId() {
        try {
            CipherLicense licenseSecret = this.readLicense(licenseFilePath);
            String id = licenseSecret.entity.getId();
            final String token = licenseSecret.entity.getToken();
            if (!TimestampTokenUtil.verifyToken(token)) {
                throw new LicenseException(LicenceErrorCodeEnum.LICENSE_INVALID);
            }
            return id;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
