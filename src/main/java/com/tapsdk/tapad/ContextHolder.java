/*
 * A static slot for the application context, which stays null until TapAdSdk.init.
 */
package com.tapsdk.tapad;

import android.content.Context;

/**
 * The application context, set by TapAdSdk.init.
 */
public class ContextHolder {
    public static Context context;
}
