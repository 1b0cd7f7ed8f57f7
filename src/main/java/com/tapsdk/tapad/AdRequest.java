/*
 * The fields of one ad call; the text fields default to empty, not null.
 */
package com.tapsdk.tapad;

public class AdRequest {
    public int spaceId;
    public String requestId = "";
    public String query = "";
    public String userId = "";
    public String extra1 = "";
}
