/*
 * Fetches the global ad configuration from the server, keeps it in memory and exposes values from
 * it. queryAdConfigurationSync does the work while holding the AdConfigManager class lock. It
 * returns the cached configuration when there is one and stops calling the server after repeated
 * 5xx errors. Otherwise it posts the media id and SDK version, stores the parsed result, copies
 * its feature flags into RemoteConfig and rebuilds the host whitelist from RemoteConfig.
 * queryAdConfigurationAsync wraps the same call in an Observable, and the getters read the cached
 * configuration.
 */
package ad.request;

import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdConfiguration;
import com.tapsdk.tapad.model.entities.FeatureFlag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.api.ApiClient;
import app.api.ResultHolder;
import app.errors.ApiException;
import config.RemoteConfig;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import report.EventReporter;
import report.ReportTarget;
import network.ResponseType;
import util.HostWhitelist;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigManager {

    /**
     * Counts consecutive 5xx responses. It is reset to zero after any request that ends without
     * ApiException, even one that returned no value.
     */
    private final AtomicInteger failCount = new AtomicInteger(0);
    /**
     * Nothing shown clears this flag once it is set, so every later query returns the current
     * config, possibly null, without a network call.
     */
    private volatile boolean configAbnormal = false;
    private volatile AdConfiguration config = null;
    /**
     * Set when a network fetch starts, and counted down and cleared when it ends. A caller that
     * finds it still set waits up to 2000 ms before fetching on its own.
     */
    private volatile CountDownLatch fetchLatch;


    /**
     * Copies each flag that has a non-empty name and value into RemoteConfig. A value that parses
     * as a decimal int is stored as an Integer, so "30" becomes 30. Any other value, such as
     * "3.5", is kept as a String.
     */
    private void applyFeatureFlags(List<FeatureFlag> flags) {
        for (int i = 0; i < flags.size(); i++) {
            FeatureFlag flag = flags.get(i);
            if (flag.name.length() <= 0) {
                continue;
            }
            if (flag.value.length() <= 0) {
                continue;
            }
            try {
                RemoteConfig.getInstance().put(flag.name, Integer.parseInt(flag.value));
            } catch (Exception e) {
                RemoteConfig.getInstance().put(flag.name, flag.value);
            }
        }
    }

    private AdConfigManager() {}

    public static AdConfigManager getInstance() {
        return InstanceHolder.instance;
    }

    static class InstanceHolder {
        public static AdConfigManager instance = new AdConfigManager();
    }

    /**
     * The fetch runs only on subscription. Exceptions thrown in subscribe reach onError, and
     * RxJava 2 also turns an emitted null config into a NullPointerException on onError.
     */
    public Observable<AdConfiguration> queryAdConfigurationAsync(final TapAdConfig config) {
        return Observable.create(new ObservableOnSubscribe<AdConfiguration>() {
            @Override
            public void subscribe(ObservableEmitter<AdConfiguration> emitter) throws JSONException {
                emitter.onNext(queryAdConfigurationSync(config));
                emitter.onComplete();
            }
        });
    }

    /**
     * Checks run in this order: the abnormal flag, the memory cache, the in-flight latch, then the
     * network. Callers queued on the lock behind a successful fetch return from the cache check.
     */
    public AdConfiguration queryAdConfigurationSync(TapAdConfig config) throws JSONException {

        TapADLogger.d("queryAdConfigurationSync");

        synchronized (AdConfigManager.class) {
            if (configAbnormal) {
                TapADLogger.e("configuration api is abnormal");
                return this.config;
            }

            if (this.config != null) {
                TapADLogger.d("configuration got from memory cache");
                return this.config;
            }

            if (fetchLatch != null) {
                try {
                    // On timeout, execution falls through and this caller starts its own fetch.
                    if (fetchLatch.await(2000, TimeUnit.MILLISECONDS)) {
                        return this.config;
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so code up the stack can still see it.
                    Thread.currentThread().interrupt();
                    return this.config;
                }
            }

            fetchLatch = new CountDownLatch(1);

            ApiClient apiClient = ApiClientRegistry.getInstance().getClient("TapAdSDK");

            HashMap<String, String> params = new HashMap<>();

            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "text/plain; charset=utf-8");

            JSONObject body = new JSONObject();
            body.put("media_id", config.mMediaId);
            // These fixed version values are repeated in both reports below, so change every copy
            // together.
            body.put("version", "3.16.3.37");
            body.put("version_code", 31603037);

            try {
                ResponseType<ResultHolder<AdConfiguration>> responseType = new ResponseType<ResultHolder<AdConfiguration>>(){};
                ResultHolder<AdConfiguration> result = apiClient.postJsonParsed(responseType, "/sdk-config/global_config", params, headers, body);
                if (result != null) {
                    if (result.value != null) {
                        this.config = result.value;
                        if (this.config.featureFlags != null &&
                                this.config.featureFlags.flags.size() > 0) {
                            applyFeatureFlags(this.config.featureFlags.flags);
                        }
                        // Read after applyFeatureFlags so that a net_host_whitelist flag from this
                        // response is the one applied. The value must be JSON array text; without
                        // the flag the list is empty.
                        String hostWhitelist = RemoteConfig.getInstance().get("net_host_whitelist", String.class, "[]");
                        HostWhitelist.getInstance().update(new JSONArray(hostWhitelist));
                        // 数据上报
                        EventReporter.report(ReportTarget.forEvent(config, "success"),
                                new EventReporter.Builder().mediaId(""+config.mMediaId).type(1).versionCode("31603037").versionName("3.16.3.37").event("success"));
                        TapADLogger.d("configuration fetched from network success");
                    }
                }
                failCount.set(0); //reset failCount
            } catch (ApiException e) {
                TapADLogger.e("configuration fetched from network fail status code:" + e.statusCode);
                // 数据上报
                EventReporter.report(ReportTarget.forEvent(config, "error"),
                        new EventReporter.Builder().mediaId(""+config.mMediaId).type(1).versionCode("31603037").versionName("3.16.3.37").event("error"));
                // Only statuses from 500 to 599 count toward the abnormal state. Example: 503, 502
                // and 500 in a row make addAndGet return 1, 2 and 3, and the third sets
                // configAbnormal.
                if (e.statusCode >= 500 && e.statusCode < 600) {
                    if (failCount.addAndGet(1) >= 3) {
                        configAbnormal = true;
                    }
                }
            }

            fetchLatch.countDown();
            fetchLatch = null;

            return this.config;
        }
    }

    public AdConfiguration getConfig() {
        return config;
    }
    
    /**
     * -1 means no configuration has been fetched yet.
     */
    public long getSplashTimeoutMillis() {
        if (this.config != null) {
            return this.config.splashTimeoutDurationInMillis;
        }
        return -1;
    }

    // 获取开局图横图URL
    public String getHorizontalDefaultImageUrl() {
        if (config != null) {
            // Expects defaultImages and both image infos to be present whenever config is set.
            return config.defaultImages.horizontalDefaultImageInfo.imageUrl;
        } else {
            return "";
        }
    }

    // 获取开局图竖图URL
    public String getVerticalDefaultImageUrl() {
        if (config != null) {
            return config.defaultImages.verticalDefaultImageInfo.imageUrl;
        } else {
            return "";
        }
    }
}
