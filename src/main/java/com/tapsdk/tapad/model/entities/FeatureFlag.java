/*
 * One named feature flag, whose value is kept as text.
 */
package com.tapsdk.tapad.model.entities;

public class FeatureFlag {
    public String name;
    public String value;
}
