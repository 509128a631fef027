package com.priberio.rssclient;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
