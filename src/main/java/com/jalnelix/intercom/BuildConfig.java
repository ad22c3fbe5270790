package com.jalnelix.intercom;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
