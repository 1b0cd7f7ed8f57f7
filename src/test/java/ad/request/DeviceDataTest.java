/*
 * Checks the device data gathered for bids: the installed-app list with its system-app filter and
 * launcher fallback, and the recent-package list. It also checks the query-all-packages permission
 * check, LocationCache with its fallback and in-flight guard, and the open id read from the
 * current profile. Packages, permissions and locations are set through Robolectric shadows before
 * each call.
 */
package ad.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.util.Pair;

import com.taptap.sdk.Profile;
import com.tapsdk.tapad.TapAdLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;
import java.util.List;

import testing.Sdk;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // The SDK start routine runs for its setup and the server is stopped at once, since these
        // tests send no requests.
        Sdk.start().stop();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * flags decide whether the package counts as a system app; 0 makes it a user app.
     */
    private void install(String name, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private List<String> installed(boolean queryAll) throws Exception {
        return Sdk.await(InstalledAppList.getInstance().getInstalledPackagesAsync(queryAll)).values().get(0);
    }

    @Test
    public void installedAppsAreTheNonSystemPackages() throws Exception {
        install("com.example.user", 0);
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM);
        // With queryAll false nothing is listed and hasPackages stays false. With it true only the
        // user package appears, and getPackageArray holds the same number of entries.
        assertTrue(installed(false).isEmpty());
        assertFalse(InstalledAppList.getInstance().hasPackages());

        List<String> packages = installed(true);
        assertTrue(packages.contains("com.example.user"));
        assertFalse(packages.contains("com.example.system"));
        assertEquals(packages.size(), InstalledAppList.getInstance().getPackageArray().length);
    }

    @Test
    public void launcherPackagesStandInWhenNoUserAppIsSeen() throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Reinstalling every existing package with FLAG_SYSTEM leaves no user app, so the only
        // expected result is the package that owns the MAIN/LAUNCHER activity.
        for (PackageInfo info : app.getPackageManager().getInstalledPackages(0)) {
            info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
            pm.installPackage(info);
        }
        ComponentName launcher = new ComponentName("com.example.launchable", "com.example.launchable.Main");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        assertEquals(Collections.singletonList("com.example.launchable"), installed(true));
    }

    @Test
    public void addPackageAppendsAndRecordsTheRecentList() throws Exception {
        InstalledAppList list = InstalledAppList.getInstance();
        list.addPackage("com.example.a");
        list.addPackage("com.example.b");
        // addPackage appends in call order.
        assertArrayEquals(new String[]{"com.example.a", "com.example.b"}, list.getPackageArray());
        // Thirty-one fillers are recorded before filler0 is added again through addPackage and one
        // more entry is pushed, so the eviction can be observed.
        for (int i = 0; i < 31; i++) {
            RecentList.addRecent("filler" + i);
        }
        assertTrue(RecentList.contains("filler0"));
        list.addPackage("filler0");
        RecentList.addRecent("newest");
        // filler0 moved to the end, so filler1 is now the oldest and the one dropped.
        assertTrue(RecentList.contains("filler0"));
        assertFalse(RecentList.contains("filler1"));
    }

    @Test
    public void queryPermissionFollowsTheGrant() throws Exception {
        // The first call, made before any grant, must report no QUERY_ALL_PACKAGES permission.
        installed(false);
        assertFalse(InstalledAppList.getInstance().hasQueryPermission());
        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        self.requestedPermissions = new String[]{Manifest.permission.QUERY_ALL_PACKAGES};
        self.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        // Reinstalling the app's own package with the permission requested and flagged granted
        // changes the answer on the next load, so the check is repeated on each load.
        shadowOf(app.getPackageManager()).installPackage(self);
        installed(false);
        assertTrue(InstalledAppList.getInstance().hasQueryPermission());
    }

    @Test
    public void locationCacheKeepsTheLastFixAndFallsBack() throws Exception {
        LocationCache cache = LocationCache.getInstance();
        TapAdLocation fallback = new TapAdLocation(1, 2, 3);
        cache.setFallbackLocation(fallback);
        cache.requestLocation();
        // Without location permission, requestLocation leaves the fallback in place.
        assertSame(fallback, cache.getLocationWithTime().first);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // With fine location granted, the GPS last-known fix replaces the fallback, and the paired
        // time must be non-negative.
        cache.requestLocation();
        Pair<TapAdLocation, Long> got = cache.getLocationWithTime();
        assertEquals(31.2, got.first.latitude, 0);
        assertTrue(got.second >= 0);

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // After the permission is denied again, the last fix is kept rather than the fallback.
        cache.requestLocation();
        assertEquals(31.2, cache.getLocationWithTime().first.latitude, 0);
    }

    @Test
    public void aSecondLocationRequestWhileOneRunsStartsNothing() throws Exception {
        java.lang.reflect.Field requesting = LocationCache.class.getDeclaredField("requesting");
        requesting.setAccessible(true);
        // Setting the private requesting flag by reflection makes requestLocation act as if a
        // request were already running, so the granted GPS fix is never read and the location
        // stays null.
        requesting.set(LocationCache.getInstance(), true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        LocationCache.getInstance().requestLocation();
        assertNull(LocationCache.getInstance().getLocationWithTime().first);
    }

    @Test
    public void openIdComesFromTheProfile() {
        // No profile and a profile without an openid both give an empty string, not null.
        assertEquals("", OpenIdProvider.getInstance().getOpenId());
        Profile.setCurrentProfile(new Profile("{\"name\":\"x\"}"));
        assertEquals("", OpenIdProvider.getInstance().getOpenId());
        Profile.setCurrentProfile(new Profile("{\"openid\":\"open-1\"}"));
        assertEquals("open-1", OpenIdProvider.getInstance().getOpenId());
    }
}
