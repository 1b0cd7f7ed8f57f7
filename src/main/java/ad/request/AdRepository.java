/*
 * Builds a protobuf bid request from app, user, device and network data, sends it to the bid
 * endpoint and turns the response into AdInfo lists, optionally caching the response per media,
 * slot and ad type. Each slot has two cache entries: the whole response, encrypted with part of
 * the media key, under a material key, and the list of its track IDs under a map key. requestAds
 * and prefetchAds write both entries. loadAdsCacheFirst reads the material entry, keeps only
 * unexpired ads that the preload check reports as exposed, and falls back to a live request when
 * nothing is left. lastRequestTime, set by requestAds, throttles prefetchAds.
 */
package ad.request;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import app.api.ApiClient;
import app.cache.CacheStore;
import app.cache.SimpleCacheStore;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdEntity;
import com.tapsdk.tapad.model.entities.AdExpoInfo;
import com.tapsdk.tapad.model.entities.AdExpoResult;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AdItem;
import com.tapsdk.tapad.model.entities.AdModel;
import com.tapsdk.tapad.model.entities.AdRequest2;
import com.tapsdk.tapad.model.entities.AdResponse;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.ChannelInfo;
import com.tapsdk.tapad.model.entities.ConnectType;
import com.tapsdk.tapad.model.entities.DeviceInfo;
import com.tapsdk.tapad.model.entities.DeviceProfile;
import com.tapsdk.tapad.model.entities.DeviceType;
import com.tapsdk.tapad.model.entities.GeoLocation;
import com.tapsdk.tapad.model.entities.NetworkInfo;
import com.tapsdk.tapad.model.entities.OsType;
import com.tapsdk.tapad.model.entities.SdkInfo;
import com.tapsdk.tapad.model.entities.TrackBackData;
import com.tapsdk.tapad.model.entities.UserInfo;

import crypto.CryptoUtils;
import registry.AdInfoRegistry;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import app.scheduler.MainScheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import settings.AdModelSettings;
import util.ChannelUtils;
import config.ConfigManager;
import util.DeviceUtils;
import util.HashUtil;
import util.NetworkUtils;
import util.UserIdStore;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责与bidding服务通信, 管理广告缓存
 */
public class AdRepository {
    /**
     * Static, so the one-time controller setup in buildBidRequest (location and installed-package
     * lookup) runs once per process across all repositories, not once per instance.
     */
    private static volatile boolean controllerApplied = false;
    /**
     * Queried by collectExposedAds with the cached track IDs to learn which cached ads can still
     * be shown.
     */
    private final PreloadAdFetcher preloadAdFetcher = new PreloadAdFetcher();
    /**
     * Holds the material and map entries; every key comes from buildMaterialKey or buildMapKey.
     */
    private final CacheStore cacheStore;

    /**
     * Returned by requestAds and loadAdsCacheFirst when no ads are available. It starts empty and
     * this class adds nothing to it, so callers share this one list instance.
     */
    private final List<AdInfo> fallbackAds = new ArrayList<>();
    /**
     * Epoch milliseconds of the last bid response handled by requestAds, or -1 before any.
     * prefetchAds compares against it and also overwrites it when it throttles.
     */
    public volatile long lastRequestTime = -1L;

    public AdRepository(Context context) {
        this.cacheStore = new SimpleCacheStore(context);
    }

    /**
     * The media ID and slot ID are joined as decimal text, then the type tag and "map" are
     * appended; e.g. media 12, slot 345 and RewardedAd give "12345rewardmap". Any type other than
     * Banner and RewardedAd uses the splash tag.
     */
    private String buildMapKey(long mediaId, int slotId, AdType adType) {
        String base = mediaId + "" + slotId;
        switch (adType) {
            case Banner:
                return base + "banner" + "map";
            case RewardedAd:
                return base + "reward" + "map";
            default:
                return base + "splash" + "map";
        }
    }

    /**
     * Filters the ads of a cached response down to those that can still be shown. An ad whose
     * expireTime in seconds has passed (e.g. now 1000 s and expireTime 999 gives 1000 - 999 = 1 >
     * 0) wipes both cache entries for the slot and throws, so one stale ad discards the whole
     * cached set. The result keeps the response order and carries the cached response's request
     * and response IDs.
     */
    private List<AdInfo> collectExposedAds(List<AdEntity> ads, AdRequest request,
                                           TapAdConfig config, AdType adType, AdResponse bidResponse) throws JSONException {
        List<String> trackIds = new ArrayList<>();
        for (int i = 0; i < ads.size(); i++) {
            AdEntity ad = ads.get(i);
            if (System.currentTimeMillis() / 1000 - ad.getExpireTime() > 0) {
                clearMaterialCache(request, config, adType);
                clearMapCache(request, config, adType);
                throw new RuntimeException("no ad");
            } else {
                trackIds.add(ad.getTrackId());
            }
        }
        // Asks the preload service about all track IDs in one call; a null result or an empty list
        // counts as no exposable ads.
        AdExpoResult expoResult = preloadAdFetcher.fetchPreloadAd(config, trackIds);
        Set<String> exposedIds = new HashSet<>();

        if (expoResult != null && expoResult.expoInfoList.size() > 0) {
            for (int i = 0; i < expoResult.expoInfoList.size(); i++) {
                AdExpoInfo expoInfo = expoResult.expoInfoList.get(i);
                // Only status 1 counts as exposable; any other status drops the ad.
                if (expoInfo.expoStatus == 1) {
                    exposedIds.add(expoInfo.trackId);
                }
            }
        }

        // With nothing exposable, the slot's cache is cleared so the next cache-first load goes to
        // the network. The exception is caught in loadAdsCacheFirst, which then uses the empty
        // fallback.
        if (exposedIds.size() == 0) {
            clearMaterialCache(request, config, adType);
            clearMapCache(request, config, adType);
            throw new RuntimeException("no ad");
        }

        List<AdInfo> exposedAds = new ArrayList<>();
        for (int i = 0; i < ads.size(); i++) {
            AdEntity ad = ads.get(i);
            if (exposedIds.contains(ad.getTrackId())) {
                exposedAds.add(new AdInfo(ad, new TrackBackData(bidResponse.getRequestId(),
                        bidResponse.getResponseId(), request.spaceId)));
            }
        }
        // Reached only when none of the reported track IDs match a cached ad; here the cache is
        // left in place.
        if (exposedAds.size() == 0) {
            throw new RuntimeException("no ad");
        }
        return exposedAds;
    }

    /**
     * Produces the AdRequest2 in two stages: a config refresh on the main scheduler, then app and
     * device data collection on the io scheduler. Both stages are cold Observables, so nothing
     * runs until requestBid's chain is subscribed, and the work repeats on every subscription.
     */
    private Observable<AdRequest2> buildBidRequest(final TapAdConfig config, final AdRequest request) {
        return Observable.just(true)
                .observeOn(MainScheduler.getMainScheduler())
                .flatMap(new Function<Boolean, ObservableSource<? extends Boolean>>() {
                    @Override
                    public ObservableSource<? extends Boolean> apply(Boolean aBoolean) {
                        return Observable.create(new ObservableOnSubscribe<Boolean>() {
                            @Override
                            public void subscribe(ObservableEmitter<Boolean> emitter) {
                                try {
                                    // Runs on the main scheduler because of the preceding
                                    // observeOn. A failure here ends the chain with onError before
                                    // any request data is built.
                                    ConfigManager.getInstance().refresh();
                                    emitter.onNext(true);
                                    emitter.onComplete();
                                } catch (Throwable t) {
                                    try {
                                        emitter.onError(t);
                                    } catch (Throwable th) {
                                    }
                                }
                            }
                        });
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(new Function<Boolean, ObservableSource<? extends AdRequest2>>() {
                    @Override
                    public ObservableSource<? extends AdRequest2> apply(Boolean aBoolean) {
                        return Observable.create(new ObservableOnSubscribe<AdRequest2>() {
                            @Override
                            public void subscribe(ObservableEmitter<AdRequest2> emitter) {
                                // Runs only on the first call that has a custom controller. It
                                // either starts a location request or stores the location the
                                // controller supplies, and it starts loading the installed package
                                // list in the background. The request built right after reads both
                                // caches, so an early request may go out without a location or
                                // packages.
                                if (!controllerApplied && config != null && config.mCustomController != null) {
                                    controllerApplied = true;
                                    if (config.mCustomController.isCanUseLocation()) {
                                        LocationCache.getInstance().requestLocation();
                                    } else {
                                        LocationCache.getInstance().setFallbackLocation(config.mCustomController.getTapAdLocation());
                                    }
                                    // Passed as the withSystemApp flag of the package query.
                                    boolean withSystemApp = config.mCustomController.alist();
                                    // Both subscribers ignore their input; the call is made only
                                    // to start the asynchronous load.
                                    InstalledAppList.getInstance().getInstalledPackagesAsync(withSystemApp)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(MainScheduler.getMainScheduler())
                                            .subscribe(new Consumer<List<String>>() {
                                                @Override
                                                public void accept(List<String> strings) throws Exception {

                                                }
                                            }, new Consumer<Throwable>() {
                                                @Override
                                                public void accept(Throwable throwable) throws Exception {

                                                }
                                            });
                                }
                                try {
                                    // Blocking query on the io thread. A null configuration is
                                    // only logged and any exception is swallowed, so request
                                    // building continues either way.
                                    if (AdConfigManager.getInstance().queryAdConfigurationSync(config) == null) {
                                        TapADLogger.e("configuration is null");
                                    }
                                } catch (Throwable t) {

                                }
                                try {
                                    ChannelInfo channelInfo = ChannelInfo.newBuilder()
                                            .setPackageName(DeviceUtils.getPackageName(ContextHolder.context))
                                            .setAppVersion(DeviceUtils.getAppVersion(ContextHolder.context))
                                            .setGameChannel(config.gameChannel)
                                            .setAggregationChannel(config.aggregationChannel)
                                            .setChannel(ChannelUtils.getChannel(ContextHolder.context))
                                            .build();
                                    SdkInfo sdkInfo = SdkInfo.newBuilder()
                                            .setVersion("3.16.3.37")
                                            .setVersionCode(31603037L)
                                            .build();
                                    AppInfo appInfo = AppInfo.newBuilder()
                                            .setMediaId(config.mMediaId)
                                            .setChannel(channelInfo)
                                            .setSdk(sdkInfo)
                                            .build();
                                    // Optional user identifiers are set only when present: the
                                    // user ID when non-null, the open ID and Tap client ID when
                                    // non-empty.
                                    String userId = UserIdStore.INSTANCE.getUserId();
                                    UserInfo.Builder userBuilder = UserInfo.newBuilder();
                                    if (userId != null) {
                                        userBuilder.setUserId(userId);
                                    }
                                    String openId = OpenIdProvider.getInstance().getOpenId();
                                    if (!TextUtils.isEmpty(openId)) {
                                        userBuilder.setOpenId(openId);
                                    }
                                    String tapClientId = config.mTapClientId;
                                    if (!TextUtils.isEmpty(tapClientId)) {
                                        userBuilder.setTapClientId(tapClientId);
                                    }
                                    DeviceProfile.Builder deviceProfile = DeviceProfile.newBuilder()
                                            .setUser(userBuilder);
                                    int[] screenSize = DeviceUtils.getScreenSize(ContextHolder.context);
                                    // The IMEI starts as the controller's supplied value (empty
                                    // when there is no controller). It is replaced by the device
                                    // reading only when the controller allows phone-state access.
                                    String imei = config.mCustomController == null ? "" : config.mCustomController.getDevImei();
                                    if (config.mCustomController != null && config.mCustomController.isCanUsePhoneState()) {
                                        imei = DeviceUtils.getImei(ContextHolder.context);
                                    }
                                    // Each device identifier is sent both as is and as its
                                    // lowercase MD5 string, and is skipped entirely when empty.
                                    if (!TextUtils.isEmpty(imei)) {
                                        deviceProfile.setImei(imei);
                                        deviceProfile.setImeiMd5(HashUtil.md5(imei).toLowerCase());
                                    }
                                    String androidId = DeviceUtils.getAndroidId(ContextHolder.context, config);
                                    if (!TextUtils.isEmpty(androidId)) {
                                        deviceProfile.setAndroidId(androidId);
                                        deviceProfile.setAndroidIdMd5(HashUtil.md5(androidId).toLowerCase());
                                    }
                                    String customOaid;
                                    // A non-empty OAID from the controller takes precedence over
                                    // the one from OaidProvider.
                                    if (config.mCustomController != null && !TextUtils.isEmpty(config.mCustomController.getDevOaid())) {
                                        customOaid = config.mCustomController.getDevOaid();
                                    } else {
                                        customOaid = OaidProvider.getInstance().getOaid();
                                    }
                                    if (!TextUtils.isEmpty(customOaid)) {
                                        deviceProfile.setOaid(customOaid);
                                        deviceProfile.setOaidMd5(HashUtil.md5(customOaid).toLowerCase());
                                    }
                                    // The network type arrives as a numeric string. A value that
                                    // fails to parse stays 0, which toConnectType maps to unknown.
                                    int networkStatusCode = 0;
                                    try {
                                        networkStatusCode = Integer.parseInt(NetworkUtils.getNetworkType(ContextHolder.context));
                                    } catch (Exception e) {
                                    }
                                    NetworkInfo networkInfo = NetworkInfo.newBuilder()
                                            .setConnectType(toConnectType(networkStatusCode))
                                            .build();
                                    DeviceInfo.Builder deviceInfo = DeviceInfo.newBuilder();
                                    // Null Build fields become empty strings. The ad model is
                                    // ADmodel_default only when AdModelSettings reports mode 1,
                                    // and ADModel_intelligence_advertisement_Off otherwise.
                                    // Tablets are reported as pad devices.
                                    deviceInfo.setOsType(OsType.OsType_android)
                                            .setOsVersion(DeviceUtils.getOsVersion())
                                            .setModel(DeviceUtils.getModel())
                                            .setBrand(DeviceUtils.getBrand())
                                            .setFingerprint(Build.FINGERPRINT == null ? "" : Build.FINGERPRINT)
                                            .setProduct(Build.PRODUCT == null ? "" : Build.PRODUCT)
                                            .setManufacturer(Build.MANUFACTURER == null ? "" : Build.MANUFACTURER)
                                            .setDevice(Build.DEVICE == null ? "" : Build.DEVICE)
                                            .setHardware(Build.HARDWARE == null ? "" : Build.HARDWARE)
                                            .setScreenWidth(screenSize[0])
                                            .setScreenHeight(screenSize[1])
                                            .setNetwork(networkInfo)
                                            .setDeviceProfile(deviceProfile.build())
                                            .setAdModel(1 == AdModelSettings.getMode(config) ?
                                                    AdModel.ADmodel_default : AdModel.ADModel_intelligence_advertisement_Off)
                                            .setDeviceType(DeviceUtils.isTablet(ContextHolder.context) ?
                                                    DeviceType.DeviceType_pad : DeviceType.DeviceType_mobile);

                                    // A location is attached only when LocationCache holds one;
                                    // the timestamp in the pair is not used here.
                                    Pair<TapAdLocation, Long> locationPair = LocationCache.getInstance().getLocationWithTime();
                                    if (locationPair != null && locationPair.first != null) {
                                        deviceInfo.setLocation(GeoLocation.newBuilder()
                                                .setLatitude(locationPair.first.latitude)
                                                .setLongitude(locationPair.first.longitude)
                                                .build());
                                    }
                                    // The package list from InstalledAppList is attached only when
                                    // non-empty.
                                    String[] appArray = InstalledAppList.getInstance().getPackageArray();
                                    if (appArray.length > 0) {
                                        deviceInfo.addAllInstalledPackages(Arrays.asList(appArray));
                                    }
                                    // 优先使用配置的域名
                                    String customHost = ConfigManager.getInstance().getHost("https://bid.example");
                                    // When no host is configured, the fallback host lookup is
                                    // tried; the field stays unset if both lookups are empty.
                                    if (TextUtils.isEmpty(customHost)) {
                                        customHost = ConfigManager.getInstance().getFallbackHost("https://bid.example");
                                    }
                                    if (!TextUtils.isEmpty(customHost)) {
                                        deviceInfo.setCustomHost(customHost);
                                    }
                                    DeviceInfo deviceInfoData = deviceInfo.build();
                                    AdItem.Builder adItem = AdItem.newBuilder().setSpaceId(request.spaceId);
                                    if (!TextUtils.isEmpty(request.query)) {
                                        adItem.setQuery(request.query);
                                    }
                                    // The extension info is a small JSON object:
                                    // {"runtime_environment":1} in a sandbox and
                                    // {"runtime_environment":0} otherwise. If building it fails,
                                    // the string stays empty and setExtInfo is skipped.
                                    String dataString = "";
                                    try {
                                        JSONObject envJson = new JSONObject();
                                        if (DeviceUtils.isSandbox()) {
                                            envJson.put("runtime_environment", 1);
                                        } else {
                                            envJson.put("runtime_environment", 0);
                                        }
                                        dataString = envJson.toString();
                                    } catch (JSONException e) {
                                        TapADLogger.e("Get sandbox Environment Error");
                                    }
                                    AdRequest2.Builder builder = AdRequest2.newBuilder()
                                            .setVersion("v2.0")
                                            .setApp(appInfo)
                                            .setRequestId(request.requestId)
                                            .setDevice(deviceInfoData)
                                            .addAdItem(adItem);
                                    if (dataString.length() > 0) {
                                        builder.setExtInfo(dataString);
                                    }
                                    emitter.onNext(builder.build());
                                    emitter.onComplete();
                                } catch (Throwable t) {
                                    // Any failure while collecting data becomes onError unless the
                                    // subscriber has already disposed. It is logged as a warning
                                    // in both cases.
                                    try {
                                        if (!emitter.isDisposed()) {
                                            emitter.onError(t);
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                    TapADLogger.w(t.getMessage(), t);
                                }
                            }
                        });
                    }
                });
    }

    private void clearMapCache(AdRequest request, TapAdConfig config, AdType adType) {
        String key = buildMapKey(config.mMediaId, request.spaceId, adType);
        cacheStore.remove(key);
    }

    /**
     * Replaces the slot's track-ID list, stored as the text from Arrays.toString; e.g. ["a","b"]
     * becomes "[a, b]". loadMapIds parses this format back.
     */
    private void storeMapIds(List<String> trackIds, AdRequest request, TapAdConfig config, AdType adType) {
        String key = buildMapKey(config.mMediaId, request.spaceId, adType);
        clearMapCache(request, config, adType);
        String[] ids = new String[trackIds.size()];
        trackIds.toArray(ids);
        cacheStore.put(key, Arrays.toString(ids));
    }

    /**
     * Uses the same scheme as buildMapKey with "material" as the suffix; e.g. media 12, slot 345
     * and Banner give "12345bannermaterial".
     */
    private String buildMaterialKey(long mediaId, int slotId, AdType adType) {
        String base = mediaId + "" + slotId;
        switch (adType) {
            case Banner:
                return base + "banner" + "material";
            case RewardedAd:
                return base + "reward" + "material";
            default:
                return base + "splash" + "material";
        }
    }

    /**
     * Feeds the built request into requestAdAsync on the "TapAdSDK" client at the bid path. No
     * path parameters are used, and the headers mark the body as protobuf with the tap_cryptor
     * content encoding.
     */
    private Observable<AdResponse> requestBid(final AdRequest request, final TapAdConfig config) {
        return buildBidRequest(config, request)
                .flatMap(new Function<AdRequest2, Observable<AdResponse>>() {
                    @Override
                    public Observable<AdResponse> apply(AdRequest2 adRequest2) {
                        ApiClient apiClient = ApiClientRegistry.getInstance().getClient("TapAdSDK");
                        HashMap<String, String> pathParams = new HashMap<>();
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Content-Encoding", "tap_cryptor");
                        headers.put("Content-Type", "application/x-protobuf");
                        return apiClient.requestAdAsync("/bid/adn_sdk/api_v2", pathParams, headers, adRequest2);
                    }
                });
    }

    private void clearMaterialCache(AdRequest request, TapAdConfig config, AdType adType) {
        String key = buildMaterialKey(config.mMediaId, request.spaceId, adType);
        cacheStore.remove(key);
    }

    /**
     * Reads the map entry back into distinct track IDs. It strips the first and last characters,
     * splits on ", " and dedupes through a HashSet, so the original order is lost. E.g. "[a, b,
     * a]" yields {a, b}, while "[]" has length 2 and gives an empty array.
     */
    private String[] loadMapIds(AdRequest request, TapAdConfig config, AdType adType) {
        String key = buildMapKey(config.mMediaId, request.spaceId, adType);
        String ids = cacheStore.get(key);
        if (ids.length() > 2) {
            ids = ids.substring(1, ids.length() - 1);
            Set<String> idSet = new HashSet<>(Arrays.asList(ids.split(", ")));
            String[] newTrackIds = new String[idSet.size()];
            idSet.toArray(newTrackIds);
            return newTrackIds;
        } else {
            return new String[0];
        }
    }

    /**
     * Converts the numeric code from NetworkUtils.getNetworkType into the protobuf ConnectType;
     * codes outside 0 to 7, like 0 itself, become unknown.
     */
    ConnectType toConnectType(int networkStatus) {
        switch (networkStatus) {
            case 0:
                return ConnectType.ConnectType_unknown;
            case 1:
                return ConnectType.ConnectType_ethernet;
            case 2:
                return ConnectType.ConnectType_wifi;
            case 3:
                return ConnectType.ConnectType_mobile;
            case 4:
                return ConnectType.ConnectType_2G;
            case 5:
                return ConnectType.ConnectType_3G;
            case 6:
                return ConnectType.ConnectType_4G;
            case 7:
                return ConnectType.ConnectType_5G;
            default:
                return ConnectType.ConnectType_unknown;
        }
    }

    /**
     * A live request with no caching. Each returned ad is wrapped with the response's request and
     * response IDs and registered in AdInfoRegistry; a response without ads yields an empty list.
     */
    public Observable<List<AdInfo>> fetchAds(final AdRequest request, final TapAdConfig config) {
        return requestBid(request, config)
                .flatMap(new Function<AdResponse, ObservableSource<? extends List<AdInfo>>>() {
                    @Override
                    public ObservableSource<? extends List<AdInfo>> apply(AdResponse adResponse) {
                        List<AdInfo> adInfoList = new ArrayList<>();
                        List<AdEntity> ads = adResponse.getAdsList();
                        for (AdEntity ad : ads) {
                            AdInfo adInfo = new AdInfo(ad, new TrackBackData(adResponse.getRequestId(), adResponse.getResponseId(), request.spaceId));
                            adInfoList.add(adInfo);
                            AdInfoRegistry.register(adInfo, ad);
                        }
                        return Observable.just(adInfoList);
                    }
                });
    }

    /**
     * Loads the slot's IDs, drops trackId and writes the rest back. When nothing is stored, no
     * write happens; removing the last ID stores "[]".
     */
    public void removeMapId(String trackId, AdRequest request, TapAdConfig config, AdType adType) {
        String[] trackIds = loadMapIds(request, config, adType);

        if (trackIds.length > 0) {
            Set<String> idSet = new HashSet<>(Arrays.asList(trackIds));
            idSet.remove(trackId);
            List<String> list = new ArrayList<>(idSet);
            storeMapIds(list, request, config, adType);
        }
    }

    /**
     * Returns a modifiable copy of the stored IDs, in HashSet order rather than response order.
     */
    public List<String> listMapIds(AdRequest request, TapAdConfig config, AdType adType) {
        String[] trackIds = loadMapIds(request, config, adType);
        return new ArrayList<>(Arrays.asList(trackIds));
    }

    /**
     * 拉取广告并将素材和 map 进行缓存
     *
     * @param request  广告请求
     * @param config   广告请求配置
     * @param adType   广告位类型
     * @return 距上次请求不足 3 秒时为 false, 否则为 true
     */
    public Observable<Boolean> prefetchAds(final AdRequest request, final TapAdConfig config, final AdType adType) {

        // The throttle is checked when prefetchAds is called, not when the result is subscribed.
        long now = System.currentTimeMillis();

        // A call within 3000 ms of the last request returns false and also moves lastRequestTime
        // forward, so a steady stream of calls stays throttled. E.g. last 10000 and now 12000 give
        // 2000 <= 3000, so the call returns false and last becomes 12000. A successful prefetch
        // does not update lastRequestTime.
        if (lastRequestTime != -1L && (now - lastRequestTime) <= 3000L) {
            lastRequestTime = now;
            return Observable.just(false);
        }

        return requestBid(request, config)
                .flatMap(new Function<AdResponse, ObservableSource<? extends Boolean>>() {
                    @Override
                    public ObservableSource<? extends Boolean> apply(AdResponse adResponse) {
                        // Caching failures, including encryption errors, are swallowed and still
                        // report true. Errors from requestBid itself reach the subscriber as
                        // onError.
                        try {
                            // The full response is encrypted with mMediaKey from index 32 onward
                            // and stored as the material entry even when it holds no ads. The map
                            // entry is replaced only when there are ads.
                            if (adResponse != null) {
                                //素材缓存
                                cacheStore.put(buildMaterialKey(config.mMediaId, request.spaceId, adType),
                                        CryptoUtils.encrypt(adResponse.toByteArray(), config.mMediaKey.substring(32)));
                                //trackId缓存
                                if (adResponse.getAdsCount() > 0) {
                                    List<AdEntity> ads = adResponse.getAdsList();
                                    List<String> trackIds = new ArrayList<>();
                                    for (AdEntity ad : ads) {
                                        trackIds.add(ad.getTrackId());
                                    }
                                    storeMapIds(trackIds, request, config, adType);
                                }
                            }
                            return Observable.just(true);
                        } catch (Throwable e) {
                            return Observable.just(true);
                        }
                    }
                });
    }

    /**
     * 请求广告
     * @param request 广告请求
     * @param config 广告请求配置
     * @param adType 广告位类型
     * @return 拉取到的广告数据
     */
    public Observable<List<AdInfo>> requestAds(final AdRequest request, final TapAdConfig config, final AdType adType) {
        return requestBid(request, config)
                .flatMap(new Function<AdResponse, ObservableSource<? extends List<AdInfo>>>() {
                    @Override
                    public ObservableSource<? extends List<AdInfo>> apply(AdResponse adResponse) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
                        // Recorded on every response, so a prefetchAds call within 3 s after this
                        // one is throttled.
                        lastRequestTime = System.currentTimeMillis();
                        // Caches the same way as prefetchAds, but encryption failures are not
                        // caught here and end the stream with onError.
                        if (adResponse != null) {
                            //素材缓存
                            cacheStore.put(buildMaterialKey(config.mMediaId, request.spaceId, adType),
                                    CryptoUtils.encrypt(adResponse.toByteArray(), config.mMediaKey.substring(32)));
                            //trackId缓存
                            if (adResponse.getAdsCount() > 0) {
                                List<AdInfo> adInfoList = new ArrayList<>();
                                List<AdEntity> ads = adResponse.getAdsList();
                                List<String> trackIds = new ArrayList<>();
                                for (AdEntity ad : ads) {
                                    trackIds.add(ad.getTrackId());
                                    adInfoList.add(new AdInfo(ad, new TrackBackData(adResponse.getRequestId(), adResponse.getResponseId(), request.spaceId)));
                                }
                                //map缓存
                                storeMapIds(trackIds, request, config, adType);
                                return Observable.just(adInfoList);
                            }
                        }

                        // Reached for a null response or one with no ads; the material entry may
                        // already have been overwritten above.
                        return Observable.just(fallbackAds);
                    }
                });
    }

    /**
     * Tries the cached material first and calls requestAds only when that yields no ads. The cache
     * stage never errors: failures in decryption, parsing and collectExposedAds all fall back to
     * the empty list, which then triggers the live request.
     */
    public Observable<List<AdInfo>> loadAdsCacheFirst(final AdRequest request, final TapAdConfig config, final AdType adType) {
        return Observable.create(new ObservableOnSubscribe<List<AdInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<AdInfo>> emitter) {
                AdResponse materialResp = null;
                try {
                    String materialStr = cacheStore.get(buildMaterialKey(config.mMediaId, request.spaceId, adType));
                    // Any failure while reading, decrypting or parsing leaves materialResp null.
                    materialResp = AdResponse.parseFrom(CryptoUtils.decrypt(materialStr, config.mMediaKey.substring(32)));
                } catch (Exception e) {
                }

                List<AdInfo> finalAds = fallbackAds;
                if (materialResp != null && materialResp.getAdsCount() > 0) {
                    List<AdEntity> ads = materialResp.getAdsList();
                    try {
                        finalAds = collectExposedAds(ads, request, config, adType, materialResp);
                    } catch (Exception e) {
                    }
                }
                emitter.onNext(finalAds);
                emitter.onComplete();
            }
        }).flatMap(new Function<List<AdInfo>, ObservableSource<? extends List<AdInfo>>>() {
            @Override
            public ObservableSource<? extends List<AdInfo>> apply(List<AdInfo> adInfos) {
                // An empty list from the cache triggers requestAds, which refreshes both cache
                // entries and lastRequestTime.
                if (adInfos.size() == 0) {
                    return requestAds(request, config, adType);
                } else {
                    return Observable.just(adInfos);
                }
            }
        });
    }
}
