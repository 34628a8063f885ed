// Stand-in for the vendor SDK's class of this name, which no registry serves: only the members
// this plugin calls.
package com.alibaba.sec.license.util;

import com.alibaba.sec.license.exception.LicenceErrorCodeEnum;
import com.alibaba.sec.license.exception.LicenseException;

/**
 * Opens the terms of a licence with its public key. The vendor's licence cipher is not public and
 * this stand-in holds none, so it opens no terms: each licence is refused as invalid.
 */
public final class RsaUtil {

    private RsaUtil() {
    }

    public static String decrypt(String publicKey, byte[] cipherBytes) throws LicenseException {
        throw new LicenseException(LicenceErrorCodeEnum.LICENSE_INVALID);
    }
}
