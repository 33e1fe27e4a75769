package com.selbero.bcliquor;

public final class BuildConfig {
    /** Whether we're in debug mode. */
    public static final boolean DEBUG = false;
}
