/*
 * Sets up the SDK by keeping the application context and registering two ApiClients that share one
 * OkHttpClient: "TapAdSDK" at the server URL and "AdMaterial" at its apk_info path.
 */
package com.tapsdk.tapad;

import android.content.Context;

import app.api.ApiClient;
import okhttp3.OkHttpClient;

/**
 * The start of the SDK: an app calls init once with its Context and the ad server's base URL.
 */
public class TapAdSdk {

    public static final String USER_AGENT = "TapAdSDK/3.16.3.37";

    public static void init(Context context, String serverUrl) {
        // The application context is kept instead of the one passed in, so that a passed Activity
        // is not held for the life of the process.
        ContextHolder.context = context.getApplicationContext();
        OkHttpClient okHttpClient = new OkHttpClient();
        ApiClientRegistry registry = ApiClientRegistry.getInstance();
        registry.register("TapAdSDK", new ApiClient.Builder().setClient(okHttpClient)
                .setBaseUrl(serverUrl).setUserAgent(USER_AGENT).build());
        registry.register("AdMaterial", new ApiClient.Builder().setClient(okHttpClient)
                .setBaseUrl(serverUrl + "/apk_info/").setUserAgent(USER_AGENT).build());
    }
}
