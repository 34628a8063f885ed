// Stand-in for the vendor SDK's class of this name, which no registry serves: only the members
// this plugin calls.
package com.alibaba.sec.license.exception;

/**
 * Why a licence was refused. Code 0 is not used: the licence client keeps 0 as "no error".
 */
public enum LicenceErrorCodeEnum {

    UNKNOWN(1600, "未知异常"),
    LICENSE_INVALID(1601, "license无效"),
    LICENSE_ERR_RATELIMIT(1602, "超过license限流"),
    ;
    private final Integer code;
    private final String description;

    LicenceErrorCodeEnum(Integer code, String description) {
        this.code = code;
        this.description = description;
    }

    public static LicenceErrorCodeEnum getByCode(Integer code) {
        for (LicenceErrorCodeEnum value : values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return UNKNOWN;
    }

    public final Integer getCode() {
        return code;
    }

    public final String getDescription() {
        return description;
    }
}
