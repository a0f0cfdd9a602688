package com.eldera.gamebox.ui;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
