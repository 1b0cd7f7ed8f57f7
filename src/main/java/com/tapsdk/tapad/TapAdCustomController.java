/*
 * The switches the SDK asks the app about. By default they allow location, the app list and phone
 * state, with no fixed location and an empty IMEI and OAID.
 */
package com.tapsdk.tapad;

/**
 * What the app allows the SDK to read; an app overrides the methods it wants to change.
 */
public class TapAdCustomController {

    public boolean isCanUseLocation() {
        return true;
    }

    /** The location used when isCanUseLocation is false. */
    public TapAdLocation getTapAdLocation() {
        return null;
    }

    /** Whether the installed app list may be read. */
    public boolean alist() {
        return true;
    }

    public boolean isCanUsePhoneState() {
        return true;
    }

    public String getDevImei() {
        return "";
    }

    public String getDevOaid() {
        return "";
    }
}
