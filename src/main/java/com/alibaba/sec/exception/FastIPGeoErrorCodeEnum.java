/*
 * Fixed error codes for the geo lookup, with lookups by numeric code.
 */
package com.alibaba.sec.exception;

public enum FastIPGeoErrorCodeEnum implements FastIPGeoErrorCode{

    UNKNOWN(1500, "未知异常"),
    INVALID_DAT(1501, "文件内容不合法"),
    NOT_MATCH(1503, "文件不匹配"),
    ;
    private final Integer code;
    private final String description;

    FastIPGeoErrorCodeEnum(Integer code, String description){
        this.code = code;
        this.description = description;
    }

    /**
     * Scans values() in order. Any unlisted code, including null or 1502, falls back to UNKNOWN.
     */
    public static FastIPGeoErrorCodeEnum getByCode(Integer code){
        for(FastIPGeoErrorCodeEnum value:values()){
            if(value.getCode().equals(code)){
                return value;
            }
        }
        return UNKNOWN;
    }

    /**
     * Same scan as getByCode, but it reports whether a match exists. This separates a real 1500
     * from an unmatched code.
     */
    public static Boolean contains(Integer code){
        for(FastIPGeoErrorCodeEnum errorCode:values()){
            if(errorCode.getCode().equals(code)){
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    @Override
    public final Integer getCode(){
        return code;
    }

    @Override
    public final String getDescription(){
        return description;
    }
}
