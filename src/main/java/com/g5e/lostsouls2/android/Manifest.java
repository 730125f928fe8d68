/*
 * Holds the package-scoped C2D_MESSAGE permission name as a constant.
 */
package com.g5e.lostsouls2.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.g5e.lostsouls2.android.permission.C2D_MESSAGE";
    }
}
