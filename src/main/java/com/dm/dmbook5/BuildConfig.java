package com.dm.dmbook5;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
