/*
 * Contract for an error: a numeric code and a text description.
 */
package com.alibaba.sec.exception;

public interface FastIPGeoErrorCode {
    Integer getCode();

    String getDescription();
}
