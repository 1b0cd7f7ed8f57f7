/*
 * The package, name, version, icon URL and size shown for an ad's app.
 */
package com.tapsdk.tapad.model.entities;

/**
 * What an app's install page shows.
 */
public class ApkInfoDetails {
    public String packageName;
    public String appName;
    public String versionName;
    public String iconUrl;
    public long apkSize;
}
