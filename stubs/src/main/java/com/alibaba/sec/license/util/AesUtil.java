// Stand-in for the vendor SDK's class of this name, which no registry serves: only the members
// this plugin calls.
package com.alibaba.sec.license.util;

import com.alibaba.sec.license.exception.LicenceErrorCodeEnum;
import com.alibaba.sec.license.exception.LicenseException;

/**
 * Opens the encrypted body of a licence file. The vendor's licence cipher is not public and this
 * stand-in holds none, so it opens no licence: each one is refused as invalid.
 */
public final class AesUtil {

    private AesUtil() {
    }

    public static String decrypt(String content, String password) throws LicenseException {
        throw new LicenseException(LicenceErrorCodeEnum.LICENSE_INVALID);
    }
}
