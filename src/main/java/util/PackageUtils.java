/*
 * Reports whether the package manager has info for packageName; any exception, including
 * NameNotFoundException, yields false.
 */
package util;

import android.content.Context;

public class PackageUtils {

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
