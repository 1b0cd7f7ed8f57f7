/*
 * Plain settings that the app fills before handing the object to SDK calls; by default every
 * device read is allowed and personalised ads are on.
 */
package com.tapsdk.tapad;

/**
 * What the app tells the SDK about itself.
 */
public class TapAdConfig {
    public long mMediaId;
    /** Its part after the first 32 characters is the key of the ad cache. */
    public String mMediaKey = "";
    public String mTapClientId = "";
    public String gameChannel = "";
    public String aggregationChannel = "";
    public TapAdCustomController mCustomController = new TapAdCustomController();
    /** 1: personalised ads; any other value turns them off. */
    public int mPersonalizedAdMode = 1;
}
