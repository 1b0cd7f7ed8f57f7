/*
 * The ad formats a request can ask for: banner, rewarded or splash.
 */
package com.tapsdk.tapad.internal;

public enum AdType {
    Banner,
    RewardedAd,
    Splash
}
