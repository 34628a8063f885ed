// Stand-in for the vendor SDK's class of this name, which no registry serves: only the members
// this plugin calls.
package com.alibaba.sec.domain;

import java.util.List;

/**
 * Meta information of a loaded geo data file: its version and the properties it stores.
 */
public final class FastMetaInfo {
    private String version;
    private List<String> storedProperties;

    public final String getVersion() {
        return this.version;
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    public final List<String> getStoredProperties() {
        return this.storedProperties;
    }

    public final void setStoredProperties(List<String> storedProperties) {
        this.storedProperties = storedProperties;
    }
}
