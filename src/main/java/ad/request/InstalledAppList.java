/*
 * Collects the package names of apps on the device into one shared in-memory list and records
 * whether the app may query all packages. getInstalledPackagesAsync first refreshes the permission
 * state. Only when queryAll is requested does it call loadInstalledPackages. That method lists
 * non-system installed packages and falls back to packages with a launcher activity when the list
 * comes out empty. Once the list is non-empty, both loaders return it directly, addPackage appends
 * to it, and the other methods read it as an array or report whether it is filled.
 */
package ad.request;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.tapsdk.tapad.ContextHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import util.DeviceInfo;

public class InstalledAppList {

    private static final List<String> EMPTY_LIST = new ArrayList<>();

    private volatile CountDownLatch installLatch;
    /**
     * Copy-on-write lets getPackageArray copy the list while addPackage appends. The loaders
     * replace the whole field rather than changing it in place.
     */
    private volatile CopyOnWriteArrayList<String> packageNames = new CopyOnWriteArrayList<>();
    private volatile boolean hasQueryPermission = false;
    private volatile boolean queryAll = false;

    /**
     * The permission counts as held when QUERY_ALL_PACKAGES is granted or the platform is API 29
     * or lower, where package visibility is not filtered. With no context set, or on any
     * exception, hasQueryPermission keeps its previous value.
     */
    private void updatePermissionState(boolean doQueryAll) {
        queryAll = doQueryAll;
        try {
            if (ContextHolder.context != null) {
                Context context = ContextHolder.context;
                String pkg = context.getPackageName();
                int ret = context.getPackageManager().checkPermission("android.permission.QUERY_ALL_PACKAGES", pkg);
                if (ret == PackageManager.PERMISSION_GRANTED ||
                        Build.VERSION.SDK_INT <= 29) {
                    hasQueryPermission = true;
                } else {
                    hasQueryPermission = false;
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Fallback loader built from launcher activities. Names pass through a HashSet, so an app with
     * several launcher entries appears once and the order is not kept.
     */
    private List<String> loadLaunchablePackages() throws TimeoutException {

        synchronized (InstalledAppList.class) {

            if (packageNames != null && packageNames.size() > 0) {
                // already cache
                return packageNames;
            }
            if (installLatch != null) {
                // waiting
                try {
                    // Waits up to 2000 ms for another load. On timeout it loads the list itself,
                    // and an interrupt becomes a TimeoutException.
                    if (installLatch.await(2000, TimeUnit.MILLISECONDS)) {
                        return packageNames;
                    }
                } catch (Exception e) {
                    throw new TimeoutException("get all package list timeout");
                }
            }

            installLatch = new CountDownLatch(1);
            List<ResolveInfo> packages = DeviceInfo.queryLauncherActivities(ContextHolder.context);

            Set<String> pkgs = new HashSet<>();

            for (ResolveInfo resolveInfo : packages) {
                pkgs.add(resolveInfo.activityInfo.packageName);
            }
            packageNames = new CopyOnWriteArrayList<>(pkgs);
            installLatch.countDown();

            return packageNames;
        }
    }

    public List<String> loadInstalledPackages() throws TimeoutException {

        synchronized (AdConfigManager.class) {

            if (packageNames != null && packageNames.size() > 0) {
                // already cache
                return packageNames;
            }
            if (installLatch != null) {
                // waiting
                try {
                    if (installLatch.await(2000, TimeUnit.MILLISECONDS)) {
                        return packageNames;
                    }
                } catch (Exception e) {
                    throw new TimeoutException("get install list timeout");
                }
            }

            installLatch = new CountDownLatch(1);
            List<PackageInfo> packages = DeviceInfo.getInstalledPackages(ContextHolder.context);

            Set<String> pkgs = new HashSet<>();

            for (PackageInfo packageInfo : packages) {
                // System FLAG
                if ((packageInfo.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM)==0) {
                    // 只获取用户app
                    pkgs.add(packageInfo.packageName);
                }
            }

            packageNames = new CopyOnWriteArrayList<>(pkgs);

            // 防止queryAll失败
            if (packageNames.size() != 0) {
                return packageNames;
            } else {
                installLatch.countDown();
                installLatch = null;
                // countDown后修改packageNames
                return loadLaunchablePackages();
            }
        }
    }

    /**
     * Every argument is passed to RecentList, but only non-empty names enter the list. Duplicates
     * are not filtered, so one name can appear twice.
     */
    public void addPackage(String packageName) {
        RecentList.addRecent(packageName);
        if (packageNames == null) {
            packageNames = new CopyOnWriteArrayList<>();
        }
        if (packageName != null && packageName.length() > 0) {
            packageNames.add(packageName);
        }
    }

    public Observable<List<String>> getInstalledPackagesAsync(final boolean queryAll) {
        return Observable.create(new ObservableOnSubscribe<List<String>>() {
            @Override
            public void subscribe(ObservableEmitter<List<String>> emitter) throws TimeoutException {
                updatePermissionState(queryAll);
                // With queryAll false the device is not scanned, but the permission state is still
                // refreshed.
                List<String> ret = queryAll ? loadInstalledPackages() : EMPTY_LIST;
                emitter.onNext(ret);
                emitter.onComplete();
            }
        });
    }

    public String[] getPackageArray() {

        if (packageNames == null || packageNames.size() == 0) {
            return new String[0];
        } else {
            // The returned array is a snapshot, and later changes to the list do not appear in it.
            String[] pkgs = new String[packageNames.size()];
            packageNames.toArray(pkgs);
            return pkgs;
        }
    }

    public boolean hasQueryPermission() {
        return hasQueryPermission;
    }

    public boolean hasPackages() {
        return packageNames != null && packageNames.size() > 0;
    }

    public boolean isQueryAll() {
        return queryAll;
    }

    private InstalledAppList() {

    }

    public static InstalledAppList getInstance() {
        return InstalledAppList.InstanceHolder.instance;
    }

    static class InstanceHolder {
        public static InstalledAppList instance = new InstalledAppList();
    }


}
