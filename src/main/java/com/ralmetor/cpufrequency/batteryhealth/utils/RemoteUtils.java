/*
 * getInstance creates the single holder on its first call under a lock, so every caller shares one
 * config field, which stays null until setConfig runs.
 */
package com.ralmetor.cpufrequency.batteryhealth.utils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/** Holds the app's FirebaseRemoteConfig, which App sets at start, for the ad unit ids. */
public class RemoteUtils {
    private static RemoteUtils instance;
    private FirebaseRemoteConfig config;

    public static synchronized RemoteUtils getInstance() {
        if (instance == null) {
            instance = new RemoteUtils();
        }
        return instance;
    }

    public FirebaseRemoteConfig getConfig() {
        return config;
    }

    public void setConfig(FirebaseRemoteConfig config) {
        this.config = config;
    }
}
