// Stand-in for the vendor SDK's class of this name, which no registry serves: only the members
// this plugin calls.
package com.alibaba.sec.license.domain;

/**
 * A licence file's content: its signature, the padded public key and the encrypted terms.
 */
public final class License {
    public String sign;
    public String publicKey;
    private byte[] cipherBytes;

    public final byte[] getCipherBytes() {
        return this.cipherBytes;
    }
}
