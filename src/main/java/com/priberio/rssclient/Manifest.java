package com.priberio.rssclient;

/**
 * Holds a permission name as a compile-time string constant.
 */
public final class Manifest {
    public static final class permission {
        public static final String ACCESS_DOWNLOAD_MANAGER="android.permission.ACCESS_DOWNLOAD_MANAGER";             
    }

}
