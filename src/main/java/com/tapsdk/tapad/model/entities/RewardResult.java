/*
 * The outcome of a reward check, reduced to one flag.
 */
package com.tapsdk.tapad.model.entities;

public class RewardResult {
    /** Whether the reward is granted. */
    public boolean granted;
}
