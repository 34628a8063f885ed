// Stand-in for the vendor SDK's class of this name, which no registry serves: only the members
// this plugin calls.
package com.alibaba.sec.license.domain;

import com.alibaba.sec.license.enums.DataType;

/**
 * The terms a licence grants: its id, token, rate limit ("-1" for none) and the data type it
 * covers.
 */
public final class CipherEntity {
    private String id;
    private String token;
    private String rateLimit;
    private DataType dataType;

    public final String getId() {
        return this.id;
    }

    public final String getToken() {
        return this.token;
    }

    public final String getRateLimit() {
        return this.rateLimit;
    }

    public final DataType getDataType() {
        return this.dataType;
    }
}
