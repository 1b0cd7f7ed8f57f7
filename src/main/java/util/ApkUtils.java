/*
 * Asks the package manager to parse an APK file on disk, without installing it, and returns the
 * package name the file declares.
 */
package util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

public class ApkUtils {

    /** The package inside an APK file, null when it cannot be read. */
    public static String getPackageName(Context context, File apk) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        return info == null ? null : info.packageName;
    }
}
