/*
 * Mutable holder for the state of one data load: the raw bytes, parsed meta info, cost metrics,
 * license client and geo configuration. Raw bytes are copied on both set and get, so callers never
 * share the stored array. The other fields are public and handed out by reference, so changes made
 * through them are visible to every holder of the context.
 */
package com.alibaba.sec.context;

import com.alibaba.sec.domain.CostMetrics;
import com.alibaba.sec.domain.FastGeoConf;
import com.alibaba.sec.domain.FastMetaInfo;
import com.alibaba.sec.license.client.LicenseClient;

public final class SecContext
{
  private byte[] rawData;
	public FastMetaInfo metaInfo;
  public CostMetrics metric = new CostMetrics();
  public LicenseClient licenseClient;
  public FastGeoConf geoConf;
  
	public SecContext() {}
  
  public final byte[] getRawData()
  {
    // Throws NullPointerException if setRawData has not yet been called.
    return this.rawData.clone();
  }
  
  public final void setRawData(byte[] value)
  {
    // A null value throws here, leaving the previous bytes in place.
    this.rawData = value.clone();
  }
  
  public final FastMetaInfo getMetaInfo()
  {
    return this.metaInfo;
  }
  
  public final void setMetaInfo(FastMetaInfo value)
  {
    this.metaInfo = value;
  }
  
  public final CostMetrics getMetric()
  {
    return this.metric;
  }
  
  /**
   * Because this setter is private, metric keeps the instance created at construction unless code
   * in this class replaces it.
   */
  private void setMetric(CostMetrics value)
  {
    this.metric = value;
  }
  
  public final LicenseClient getLicenseClient()
  {
    return this.licenseClient;
  }
  
  public final void setLicenseClient(LicenseClient value)
  {
    this.licenseClient = value;
  }
  
  public final FastGeoConf getGeoConf()
  {
    return this.geoConf;
  }
  
  public final void setGeoConf(FastGeoConf value)
  {
    this.geoConf = value;
  }
}
