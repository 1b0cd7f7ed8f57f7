/*
 * Reads the installed apps, the launcher entries and the device's last known location.
 * requestLocation answers synchronously through the Callback, exactly once, before it returns.
 */
package util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;

import com.tapsdk.tapad.internal.Callback;

import java.util.List;

public class DeviceInfo {

    public static List<PackageInfo> getInstalledPackages(Context context) {
        // Flags 0 returns the basic PackageInfo entries, without extra sections such as
        // permissions or signatures.
        return context.getPackageManager().getInstalledPackages(0);
    }

    public static List<ResolveInfo> queryLauncherActivities(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    /**
     * Answers with the newest last-known location of the location providers; onFail when there is
     * none or the app may not read it.
     */
    public static void requestLocation(Context context, Callback<Location> callback) {
        // Either the fine or the coarse permission is enough; the call fails here only when both
        // are missing.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            callback.onFail(new SecurityException("no location permission"));
            return;
        }
        Location newest = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are asked, and a provider with no cached fix returns null and
            // is skipped.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // The newest fix wins; for example, a GPS fix at time 1000 and a network fix at
                // time 2000 give the network one.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (Exception e) {
            // A SecurityException or any other failure from the location service ends the call
            // with onFail rather than with a partial result.
            callback.onFail(e);
            return;
        }
        if (newest == null) {
            callback.onFail(new Exception("no location"));
        } else {
            callback.onSuccess(newest);
        }
    }
}
