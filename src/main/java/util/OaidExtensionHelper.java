/*
 * Reaches the class oaid.OaidSdk by reflection, so this code runs whether or not that class is on
 * the classpath. init forwards the context to it, and getOaid caches the last answer in a volatile
 * field shared by all callers.
 */
package util;

import android.content.Context;

import com.tapsdk.tapad.internal.utils.TapADLogger;

/**
 * Asks the device's OAID SDK, reached by reflection; "" when it is absent or fails.
 */
public class OaidExtensionHelper {

    private static final String OAID_SDK = "oaid.OaidSdk";
    private static volatile String lastOaid = "";

    public static void init(Context context) {
        try {
            Class.forName(OAID_SDK).getMethod("init", Context.class).invoke(null, context);
        } catch (Throwable t) {
            TapADLogger.w("OAID SDK init fail: " + t);
        }
    }

    /**
     * The last value read, unless forceRefresh or there is none yet.
     */
    public static String getOaid(Context context, boolean forceRefresh) {
        // An empty cached value counts as none, so after a failure the next call asks the SDK
        // again.
        if (!forceRefresh && lastOaid.length() > 0) {
            return lastOaid;
        }
        try {
            Object oaid = Class.forName(OAID_SDK).getMethod("getOaid", Context.class).invoke(null, context);
            // A null result is stored as "", so lastOaid is never null. A non-String result throws
            // ClassCastException, which the catch below turns into "".
            lastOaid = oaid == null ? "" : (String) oaid;
        } catch (Throwable t) {
            TapADLogger.w("OAID SDK fail: " + t);
            lastOaid = "";
        }
        return lastOaid;
    }
}
