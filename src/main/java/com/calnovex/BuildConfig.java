package com.calnovex;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
