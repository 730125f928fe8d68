/*
 * Holds the build timestamp string as a compile-time constant.
 */
package com.g5e;

public final class KDVersion {
    public static final String BUILD_DATE = "Sep 09 2015 11:20:53";
}
