/*
 * An outer object that holds one ApkInfoDetails under details.
 */
package com.tapsdk.tapad.model.entities;

public class ApkInfoWrapper {
    public ApkInfoDetails details;
}
