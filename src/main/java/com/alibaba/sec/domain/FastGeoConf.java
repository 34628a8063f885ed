/*
 * Holds configuration: a set of property names plus the paths to a license file and a data file.
 * Every field stays null until its setter is called.
 */
package com.alibaba.sec.domain;

import java.util.Set;

public final class FastGeoConf {
    private Set<String> properties;

    public final Set<String> getProperties() {
        return this.properties;
    }

    public final void setProperties(Set<String> properties) {
        this.properties = properties;
    }

    /**
     * Paths are stored exactly as given, without any check.
     */
    private String licenseFilePath;
    private String dataFilePath;

    public final String getLicenseFilePath() {
        return this.licenseFilePath;
    }

    public final void setLicenseFilePath(String licenseFilePath) {
        this.licenseFilePath = licenseFilePath;
    }

    public final String getDataFilePath() {
        return this.dataFilePath;
    }

    public final void setDataFilePath(String dataFilePath) {
        this.dataFilePath = dataFilePath;
    }
}
