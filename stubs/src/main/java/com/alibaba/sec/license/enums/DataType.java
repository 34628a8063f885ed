// Stand-in for the vendor SDK's class of this name, which no registry serves: only the members
// this plugin calls.
package com.alibaba.sec.license.enums;

/**
 * The kind of addresses a licensed data file covers.
 */
public enum DataType {
    ipv4,
    ipv6
}
