/*
 * Persists one UninstalledAdInfo under a single cache key as Base64 text of its Parcel bytes, so
 * each save replaces the last. load decodes the entry and returns it only while the package of the
 * ad's downloaded APK is not installed. In every other case, including any decoding failure, it
 * returns null.
 */
package ad.request;

import android.util.Base64;

import app.cache.CacheStore;
import app.cache.SimpleCacheStore;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.internal.DownloadFiles;
import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

import java.io.File;

import parcel.ParcelUtils;
import util.ApkUtils;
import util.PackageUtils;

public class UninstalledAdStore {

    private static final CacheStore cacheStore = new SimpleCacheStore(ContextHolder.context);

    public static void clear() {
        cacheStore.remove("uninstalled_ad_info");
    }

    public static void save(UninstalledAdInfo info) {

        byte[] buf = ParcelUtils.marshall(info);
        // The Parcel bytes are binary, so they are Base64-encoded to fit the string store.
        String b64Str = Base64.encodeToString(buf, Base64.DEFAULT);

        cacheStore.put("uninstalled_ad_info", b64Str);
    }

    public static String loadRaw() {
        return cacheStore.get("uninstalled_ad_info");
    }

    public static UninstalledAdInfo load() {

        String content = loadRaw();

        if (content != null && content.length() > 0) {
            try {
                byte[] buf = Base64.decode(content, Base64.DEFAULT);

                UninstalledAdInfo info = ParcelUtils.unmarshall(buf, UninstalledAdInfo.CREATOR);

                File sourceFile = DownloadFiles.getApkFile(ContextHolder.context, info.adInfo);

                // The package name is read from the downloaded APK file. Once that app is
                // installed, the entry is no longer returned but stays stored until clear is
                // called.
                if (!PackageUtils.isInstalled(ContextHolder.context, ApkUtils.getPackageName(ContextHolder.context, sourceFile))) {
                    return info;
                }
            } catch (Throwable throwable) {

            }
        }

        return null;
    }
}
