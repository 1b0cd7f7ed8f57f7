/*
 * Caches the device location obtained by one asynchronous request at a time, plus a fallback
 * location set by the caller. requestLocation starts a request only if none is pending, and its
 * success callback stores the location and how long the request took. getLocationWithTime returns
 * the fetched location, or the fallback when none has arrived, paired with that duration.
 */
package ad.request;

import android.location.Location;
import android.util.Pair;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.internal.Callback;
import com.tapsdk.tapad.internal.utils.TapADLogger;

import util.DeviceInfo;

public class LocationCache {

    private volatile boolean requesting = false;
    private long requestStartTime = -1;
    /**
     * Milliseconds taken by the last successful request. setFallbackLocation resets it to 0.
     */
    private long lastDurationMillis = 0;
    private TapAdLocation location = null;
    private TapAdLocation fallbackLocation = null;

    private LocationCache() {

    }

    public static LocationCache getInstance() {
        return InstanceHolder.instance;
    }

    static class InstanceHolder {
        public static LocationCache instance = new LocationCache();
    }

    public Pair<TapAdLocation, Long> getLocationWithTime() {

        // A fetched location is preferred over the fallback, even if the fallback was set later.
        TapAdLocation loc = (location != null) ? location : fallbackLocation;
        return Pair.create(loc, lastDurationMillis);
    }

    public void setFallbackLocation(TapAdLocation loc) {
        fallbackLocation = loc;
        lastDurationMillis = 0;
    }

    public void requestLocation() {
        synchronized (LocationCache.class) {
            // Later calls return early until one of the two callbacks clears the flag.
            if (!requesting) {
                requesting = true;
                requestStartTime = System.currentTimeMillis();
            } else {
                // 已经在获取中, 直接返回
                return;
            }
            TapADLogger.d("start getLocation");
            DeviceInfo.requestLocation(ContextHolder.context, new Callback<Location>() {
                @Override
                public void onSuccess(Location loc) {
                    TapADLogger.d("getLocation onSuccess:" + loc);
                    location = new TapAdLocation(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy());
                    // Example: a request started at 1000 ms that succeeds at 1350 ms gives 350.
                    lastDurationMillis = System.currentTimeMillis() - requestStartTime;
                    requestStartTime = -1;
                    requesting = false;
                }

                @Override
                public void onFail(Exception e) {
                    TapADLogger.d("getLocation fail:" + (e != null ? e.getMessage() : ""));
                    requesting = false;
                    requestStartTime = -1;
                }
            });
        }
    }
}
