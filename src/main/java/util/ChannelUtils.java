/*
 * Reads the app's channel from its own manifest meta-data and turns every absence or failure into
 * "".
 */
package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ChannelUtils {

    /**
     * The "tapad_channel" meta-data of the app's manifest, "" when none.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object channel = info.metaData.get("tapad_channel");
                // String.valueOf also covers meta-data that Android stored as a number, so a value
                // of 123 comes back as "123".
                return channel == null ? "" : String.valueOf(channel);
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
