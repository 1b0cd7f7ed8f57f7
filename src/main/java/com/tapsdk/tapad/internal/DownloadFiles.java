/*
 * Maps an ad to its APK file in the "tapad_apk" folder under the app's private files folder,
 * without creating the folder; ads that share a track id share one file.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

public class DownloadFiles {

    /**
     * The file an ad's APK is downloaded to, named after the ad's track id.
     */
    public static File getApkFile(Context context, AdInfo adInfo) {
        return new File(new File(context.getFilesDir(), "tapad_apk"), adInfo.trackId + ".apk");
    }
}
