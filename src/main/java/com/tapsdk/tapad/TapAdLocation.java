/*
 * A fixed latitude, longitude and accuracy that the app can supply in place of a device location.
 */
package com.tapsdk.tapad;

public class TapAdLocation {
    public double latitude;
    public double longitude;
    public float accuracy;

    public TapAdLocation(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }
}
