package com.solbevia.simomate;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
