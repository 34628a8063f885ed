/*
 * Declares an empty package-private final class with no members.
 */
package com.alibaba.sec.client.ipdb;

final class GeoUtils {
}
