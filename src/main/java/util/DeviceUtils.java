/*
 * Collects device and app facts for a bid request. Each getter turns null or an exception into ""
 * instead of failing, and the config's controller decides whether the Android id is read at all.
 */
package util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.TapAdConfig;

import java.util.regex.Pattern;

/**
 * Device and app facts for the bid request; none of them is null.
 */
public class DeviceUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersion(Context context) {
        try {
            // versionName is null when the manifest sets none, and a missing package throws; both
            // cases give "".
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /** {width, height} in pixels. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // These follow the current orientation, so width and height swap when the device rotates.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /** "" where the app may not read it. */
    @SuppressWarnings("deprecation")
    public static String getImei(Context context) {
        try {
            // getDeviceId throws SecurityException without the phone-state permission, and newer
            // Android versions refuse it to ordinary apps; the catch turns both into "".
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    /** The device's ANDROID_ID where the controller allows phone state, else "". */
    public static String getAndroidId(Context context, TapAdConfig config) {
        // A null controller counts as a refusal.
        if (config.mCustomController == null || !config.mCustomController.isCanUsePhoneState()) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND == null ? "" : Build.BRAND;
    }

    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits; large (3) and xlarge (4) pass, while small and normal
        // do not.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * True when the app runs inside another app's space: its data folder is not the system's own
     * folder for its package.
     */
    public static boolean isSandbox() {
        // Needs ContextHolder.context, which TapAdSdk.init sets.
        Context context = ContextHolder.context;
        String dataDir = context.getApplicationInfo().dataDir;
        String pkg = context.getPackageName();
        // For package p.q, "/data/data/p.q" and "/data/user/10/p.q" both give false, while a data
        // folder under any other path, or none at all, gives true. Pattern.quote makes the dots in
        // the package name match only dots.
        return dataDir == null || !(dataDir.equals("/data/data/" + pkg)
                || dataDir.matches("/data/user/\\d+/" + Pattern.quote(pkg)));
    }
}
