// Stand-in for the vendor SDK's class of this name, which no registry serves: only the members
// this plugin calls.
package com.alibaba.sec.license.exception;

/**
 * A refused licence; the message is the description of its error code.
 */
public final class LicenseException extends Exception {
    private final LicenceErrorCodeEnum errorCode;

    public LicenseException(LicenceErrorCodeEnum errorCode) {
        super(errorCode.getDescription());
        this.errorCode = errorCode;
    }

    public final LicenceErrorCodeEnum getErrorCode() {
        return this.errorCode;
    }
}
