/*
 * Checked exception that carries an error code. The one-argument constructor uses the code's
 * description as the message, and the two-argument form takes a custom message.
 */
package com.alibaba.sec.exception;

public final class FastIPGeoException extends Exception{
    private final FastIPGeoErrorCode errorCode;
    private Integer code;

    public FastIPGeoException(FastIPGeoErrorCode errorCode){
        super(errorCode.getDescription());
        this.errorCode = errorCode;
    }

    public FastIPGeoException(FastIPGeoErrorCode errorCode, String message){
        super(message);
        this.errorCode = errorCode;
    }

    public final FastIPGeoErrorCode getErrorCode(){
        return this.errorCode;
    }
}
