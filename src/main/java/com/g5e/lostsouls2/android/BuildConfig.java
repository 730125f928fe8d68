package com.g5e.lostsouls2.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
