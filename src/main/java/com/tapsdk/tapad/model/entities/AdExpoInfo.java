/*
 * The exposure state of one ad, keyed by its track id.
 */
package com.tapsdk.tapad.model.entities;

public class AdExpoInfo {
    public String trackId;
    /** 1 when the ad may still be shown. */
    public int expoStatus;
}
