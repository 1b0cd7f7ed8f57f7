/*
 * Stand-in for the sign-in SDK's Profile, which ProfileReader reaches by reflection; a run sets the
 * current profile.
 */
package com.taptap.sdk;

public class Profile {

    private static volatile Profile current;
    private final String json;

    public Profile(String json) {
        this.json = json;
    }

    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }

    static Profile getCurrentProfile() {
        return current;
    }

    String toJsonString() {
        return json;
    }
}
