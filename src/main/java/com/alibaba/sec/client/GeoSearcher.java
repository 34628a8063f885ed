/*
 * Lookup contract: initialize loads from the shared context, then search maps an IP string to its
 * record text.
 */
package com.alibaba.sec.client;

import com.alibaba.sec.context.SecContext;
import com.alibaba.sec.exception.FastIPGeoException;
import com.alibaba.sec.license.exception.LicenseException;

public interface GeoSearcher {

    String search(String ip) throws LicenseException, FastIPGeoException;

    boolean initialize(SecContext context) throws Exception;
}
