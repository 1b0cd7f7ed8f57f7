/*
 * Gets the current profile as JSON text by calling, through reflection, a static getter and then
 * toJsonString on a class looked up by name. Any failure, including a missing class, is logged and
 * yields an empty string.
 */
package ad.request;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.lang.reflect.Method;

class ProfileReader {
    public static String readProfileJson() {
        String profileJson = "";
        try {
            Class<?> clazz = Class.forName("com.taptap.sdk.Profile");
            Method getCurrentProfile = clazz.getDeclaredMethod("getCurrentProfile");
            getCurrentProfile.setAccessible(true);
            Object profileObj = getCurrentProfile.invoke(null);
            Method toJsonString = clazz.getDeclaredMethod("toJsonString");
            toJsonString.setAccessible(true);
            profileJson = (String) toJsonString.invoke(profileObj);
        } catch (Throwable e) {
            TapADLogger.e(e.getMessage());
        }
        return profileJson;
    }
}
