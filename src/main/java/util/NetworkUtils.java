/*
 * Classifies the active network into one of the string codes listed on getNetworkType. It checks
 * transports through ConnectivityManager in a fixed order. Only for a cellular network does it ask
 * TelephonyManager for the radio technology, folding the many NETWORK_TYPE constants into
 * generations.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    /**
     * "0" unknown, "1" ethernet, "2" wifi, "3" mobile of unknown generation, "4" to "7" 2G to 5G.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // No active network, or capabilities that cannot be read, give "0".
        if (caps == null) {
            return "0";
        }
        // Ethernet is tested before Wi-Fi, so a network reporting both transports yields "1".
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "1";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "2";
        }
        // Any other transport without cellular is reported as unknown rather than mobile.
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "0";
        }
        int type;
        try {
            // getDataNetworkType may throw SecurityException when the app lacks phone-state
            // permission. Any exception still counts as mobile, so the answer falls back to "3".
            type = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDataNetworkType();
        } catch (Exception e) {
            return "3";
        }
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "4";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "5";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "6";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "7";
            // NETWORK_TYPE_UNKNOWN and every constant not listed above, such as GSM or TD_SCDMA,
            // land here as mobile of unknown generation.
            default:
                return "3";
        }
    }
}
