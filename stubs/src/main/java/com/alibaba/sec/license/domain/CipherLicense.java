// Stand-in for the vendor SDK's class of this name, which no registry serves: only the members
// this plugin calls.
package com.alibaba.sec.license.domain;

/**
 * A licence read from its file, with its terms opened.
 */
public final class CipherLicense {
    private final String sign;
    private final String publicKey;
    private final byte[] cipherBytes;
    public final CipherEntity entity;

    public CipherLicense(String sign, String publicKey, byte[] cipherBytes, CipherEntity entity) {
        this.sign = sign;
        this.publicKey = publicKey;
        this.cipherBytes = cipherBytes;
        this.entity = entity;
    }

    /**
     * The token the licence carries, for TimestampTokenUtil.verifyToken to judge.
     */
    public final String verifyAndRenew() {
        return this.entity.getToken();
    }
}
