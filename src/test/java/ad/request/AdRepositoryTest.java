/*
 * Drives AdRepository against a local ad server on which space 7 serves two ads, using media id
 * 1001 and MEDIA_KEY. The tests decode the bid body the server received to check what the SDK
 * sends. They read back the encrypted cache to check what it keeps, and count the server's
 * recorded requests to tell cache hits from fresh bids. Prefetch throttling, expiry and pre_load
 * confirmation of cached ads, registration of fetched ads, server errors, reward verification and
 * APK info lookup are covered too.
 */
package ad.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.taptap.sdk.Profile;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdLocation;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.model.entities.AdEntity;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.AdRequest2;
import com.tapsdk.tapad.model.entities.AdResponse;
import com.tapsdk.tapad.model.entities.ApkInfoDetails;
import com.tapsdk.tapad.model.entities.DeviceInfo;
import com.tapsdk.tapad.model.entities.RewardResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import adserver.AdServerStub;
import app.cache.SimpleCacheStore;
import app.errors.ApiException;
import crypto.CryptoUtils;
import io.reactivex.observers.TestObserver;
import okhttp3.mockwebserver.RecordedRequest;
import registry.AdInfoRegistry;
import testing.Sdk;
import util.UserIdStore;

@RunWith(RobolectricTestRunner.class)
public class AdRepositoryTest {

    /**
     * The last 16 characters of MEDIA_KEY are the key used below to decrypt the cached response.
     */
    private static final String MEDIA_KEY = "0123456789abcdef0123456789abcdef" + "cache-key-16byte";

    private AdServerStub server;
    private AdRepository repository;
    private final TapAdConfig config = new TapAdConfig();
    private final AdRequest request = new AdRequest();

    @Before
    public void setUp() throws Exception {
        server = Sdk.start();
        // Space 7 is served with two ads; space 8 is left unserved for the error test.
        server.serveSpace(7, 2);
        repository = new AdRepository(RuntimeEnvironment.getApplication());
        config.mMediaId = 1001;
        config.mMediaKey = MEDIA_KEY;
        request.spaceId = 7;
        request.requestId = "req-1";
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void requestAdsSendsTheBidAndCachesWhatComesBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.installed";
        game.applicationInfo = new ApplicationInfo();
        // The package is installed before the first bid, but the test expects it only in the
        // second bid, after the installed-app list has loaded.
        Shadows.shadowOf(app.getPackageManager()).installPackage(game);
        server.flags.put("custom_host", "{\"https://bid.example\":\"https://bid2.example\"}");
        UserIdStore.INSTANCE.setUserId("user-9");
        Profile.setCurrentProfile(new Profile("{\"openid\":\"open-9\"}"));
        config.mTapClientId = "client-9";
        // isCanUseLocation is false, yet the bid is still expected to carry this controller's
        // latitude 31.5 and its OAID.
        config.mCustomController = new TapAdCustomController() {
            @Override
            public boolean isCanUseLocation() {
                return false;
            }

            @Override
            public TapAdLocation getTapAdLocation() {
                return new TapAdLocation(31.5, 121.25, 10f);
            }

            @Override
            public String getDevOaid() {
                return "oaid-9";
            }
        };
        request.query = "sword";

        // Sdk.await returns an observer; its first value is the single emitted list of ads.
        List<AdInfo> ads = Sdk.await(repository.requestAds(request, config, AdType.RewardedAd)).values().get(0);

        AdRequest2 sent = lastBid();
        assertEquals(1001, sent.getApp().getMediaId());
        assertEquals("3.16.3.37", sent.getApp().getSdk().getVersion());
        assertEquals(app.getPackageName(), sent.getApp().getChannel().getPackageName());
        assertEquals("req-1", sent.getRequestId());
        assertEquals(7, sent.getAdItem(0).getSpaceId());
        assertEquals("sword", sent.getAdItem(0).getQuery());
        DeviceInfo device = sent.getDevice();
        assertEquals("user-9", device.getDeviceProfile().getUser().getUserId());
        assertEquals("open-9", device.getDeviceProfile().getUser().getOpenId());
        assertEquals("client-9", device.getDeviceProfile().getUser().getTapClientId());
        assertEquals("oaid-9", device.getDeviceProfile().getOaid());
        assertEquals(31.5, device.getLocation().getLatitude(), 0);
        assertEquals(android.os.Build.MODEL, device.getModel());
        assertTrue(device.getScreenWidth() > 0);
        // Ext info is sent as JSON text and must hold a runtime_environment key.
        assertTrue(new JSONObject(sent.getExtInfo()).has("runtime_environment"));

        assertEquals(2, ads.size());
        List<String> trackIds = trackIds(ads);
        SimpleCacheStore store = new SimpleCacheStore(app);
        // The response is stored encrypted under a key that begins with media id 1001 and space id
        // 7. Once decrypted, its track ids must match the returned ads in the same order.
        AdResponse cached = AdResponse.parseFrom(CryptoUtils.decrypt(store.get("10017rewardmaterial"), "cache-key-16byte"));
        assertEquals(trackIds, trackIds(cached));
        // listMapIds is compared as a set because its order is not asserted.
        assertEquals(new HashSet<>(trackIds),
                new HashSet<>(repository.listMapIds(request, config, AdType.RewardedAd)));

        // The flags and the app list loaded for the first bid show from the next one on.
        assertEquals("", device.getCustomHost());
        // Waits until the background app-list load has found packages, so the second bid can
        // include them.
        Sdk.idleUntil(() -> InstalledAppList.getInstance().hasPackages());
        Sdk.await(repository.requestAds(request, config, AdType.RewardedAd));
        DeviceInfo next = lastBid().getDevice();
        // The custom_host flag served before the first bid maps the bid host to bid2, and that
        // mapped value now appears in the device info.
        assertEquals("https://bid2.example", next.getCustomHost());
        assertTrue(next.getInstalledPackagesList().contains("com.example.installed"));
    }

    @Test
    public void aConfigWithoutCustomControllerStillBids() throws Exception {
        // Without a controller the repository still bids, and the device profile carries an empty
        // IMEI.
        config.mCustomController = null;
        assertEquals(2, Sdk.await(repository.requestAds(request, config, AdType.RewardedAd)).values().get(0).size());
        assertEquals("", lastBid().getDevice().getDeviceProfile().getImei());
    }

    @Test
    public void removeMapIdDropsOneCachedTrackId() throws Exception {
        List<AdInfo> ads = Sdk.await(repository.requestAds(request, config, AdType.Banner)).values().get(0);
        // Removing the first ad's track id leaves only the second one, which subList(1, 2) picks
        // out.
        repository.removeMapId(ads.get(0).trackId, request, config, AdType.Banner);
        assertEquals(trackIds(ads).subList(1, 2), repository.listMapIds(request, config, AdType.Banner));
    }

    @Test
    public void prefetchIsThrottledForThreeSecondsAfterTheLastCall() throws Exception {
        Sdk.await(repository.requestAds(request, config, AdType.Splash));
        // The requestAds call just made sets lastRequestTime, so a prefetch within three seconds
        // returns FALSE.
        assertEquals(Boolean.FALSE, Sdk.await(repository.prefetchAds(request, config, AdType.Splash)).values().get(0));

        // Backdating by 3001 ms puts the last call just past the 3000 ms window, so the prefetch
        // bids once, returns TRUE and caches both ads of space 7.
        repository.lastRequestTime = System.currentTimeMillis() - 3001;
        int bids = server.received("/bid/").size();
        assertEquals(Boolean.TRUE, Sdk.await(repository.prefetchAds(request, config, AdType.Splash)).values().get(0));
        assertEquals(bids + 1, server.received("/bid/").size());
        assertEquals(2, repository.listMapIds(request, config, AdType.Splash).size());
    }

    @Test
    public void cachedAdsAreReusedWhileUnexpiredAndConfirmed() throws Exception {
        List<AdInfo> ads = Sdk.await(repository.requestAds(request, config, AdType.RewardedAd)).values().get(0);
        // Cache-first reuse shows as one bid and one pre_load confirmation request in total.
        List<AdInfo> again = Sdk.await(repository.loadAdsCacheFirst(request, config, AdType.RewardedAd)).values().get(0);
        assertEquals(new HashSet<>(trackIds(ads)), new HashSet<>(trackIds(again)));
        assertEquals(1, server.received("/bid/").size());
        assertEquals(1, server.received("/ad-config/pre_load").size());
    }

    @Test
    public void expiredCachedAdsMakeAFreshBid() throws Exception {
        // A negative lifetime makes the first ads already expired; the fresh ads then get a
        // one-hour lifetime.
        server.adLifetimeSeconds = -60;
        List<AdInfo> ads = Sdk.await(repository.requestAds(request, config, AdType.RewardedAd)).values().get(0);
        server.adLifetimeSeconds = 3600;
        List<AdInfo> fresh = Sdk.await(repository.loadAdsCacheFirst(request, config, AdType.RewardedAd)).values().get(0);
        assertEquals(2, server.received("/bid/").size());
        // Expired ads are not sent to pre_load at all; the cache-first load bids again and returns
        // none of the old track ids.
        assertTrue(server.received("/ad-config/pre_load").isEmpty());
        assertFalse(trackIds(fresh).contains(ads.get(0).trackId));
    }

    @Test
    public void unconfirmedCachedAdsMakeAFreshBid() throws Exception {
        Sdk.await(repository.requestAds(request, config, AdType.RewardedAd));
        // The restarted server serves space 7 with one ad. The test expects its pre_load check to
        // leave the cached ads unconfirmed, so one bid brings back that single ad.
        server.stop();
        server = Sdk.start();
        server.serveSpace(7, 1);
        List<AdInfo> fresh = Sdk.await(repository.loadAdsCacheFirst(request, config, AdType.RewardedAd)).values().get(0);
        assertEquals(1, server.received("/ad-config/pre_load").size());
        assertEquals(1, server.received("/bid/").size());
        assertEquals(1, fresh.size());
    }

    @Test
    public void fetchAdsRegistersEachAd() throws Exception {
        List<AdInfo> ads = Sdk.await(repository.fetchAds(request, config)).values().get(0);
        assertEquals(2, ads.size());
        for (AdInfo ad : ads) {
            // Each fetched ad must be registered so that AdInfoRegistry.lookup returns an entity
            // with the same track id.
            assertEquals(ad.trackId, AdInfoRegistry.lookup(ad).getTrackId());
        }
    }

    @Test
    public void aSpaceWithoutAdsEndsInTheServersError() throws Exception {
        // Space 8 has no ads on the server, so the request ends with no values and an ApiException
        // carrying status 40004.
        request.spaceId = 8;
        TestObserver<List<AdInfo>> observer = Sdk.await(repository.requestAds(request, config, AdType.Banner));
        observer.assertNoValues();
        assertEquals(40004, ((ApiException) observer.errors().get(0)).statusCode);
    }

    @Test
    public void rewardIsGrantedOnlyForAServedAd() throws Exception {
        List<AdInfo> ads = Sdk.await(repository.requestAds(request, config, AdType.RewardedAd)).values().get(0);
        request.userId = "user-9";
        RewardVerifier verifier = new RewardVerifier();
        RewardResult granted = Sdk.await(verifier.verifyReward(request, ads.get(0), config)).values().get(0);
        assertTrue(granted.granted);
        JSONObject sent = new JSONObject(server.received("/ad-config/reward_verify").get(0).getBody().readUtf8());
        assertEquals("user-9", sent.getString("user_id"));
        assertEquals(ads.get(0).trackId, sent.getString("track_id"));
        // With extra1 unset, the verify body carries user_id and track_id but no extra key.
        assertFalse(sent.has("extra"));

        request.extra1 = "coins";
        // A track id the server never served is refused. extra1, now set, is sent as the extra
        // field of this second verify request.
        AdInfo unknown = new AdInfo(AdEntity.newBuilder().setTrackId("forged").build(), null);
        assertFalse(Sdk.await(verifier.verifyReward(request, unknown, config)).values().get(0).granted);
        assertEquals("coins", new JSONObject(server.received("/ad-config/reward_verify").get(1).getBody().readUtf8()).getString("extra"));
    }

    @Test
    public void apkInfoComesFromTheServerAndAnUnknownPackageFails() throws Exception {
        server.putApkInfo("com.example.game", "Example Game", "2.0");
        ApkInfoLoader loader = new ApkInfoLoader();
        ApkInfoDetails details = Sdk.await(loader.fetchApkInfo("com.example.game")).values().get(0);
        assertEquals("2.0", details.versionName);
        // A package without server info fails with an ApiException whose status is 404.
        assertEquals(404, ((ApiException) Sdk.await(loader.fetchApkInfo("com.example.none")).errors().get(0)).statusCode);
    }

    private AdRequest2 lastBid() throws Exception {
        List<RecordedRequest> bids = server.received("/bid/");
        // clone reads a copy of the recorded body, so the buffer itself is not consumed and later
        // reads see the same bytes.
        return AdRequest2.parseFrom(bids.get(bids.size() - 1).getBody().clone().readByteArray());
    }

    private static List<String> trackIds(List<AdInfo> ads) {
        List<String> ids = new ArrayList<>();
        for (AdInfo ad : ads) {
            ids.add(ad.trackId);
        }
        return ids;
    }

    /**
     * Reads the track ids in order straight from the decoded response rather than from AdInfo
     * objects.
     */
    private static List<String> trackIds(AdResponse response) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < response.getAdsCount(); i++) {
            ids.add(response.getAds(i).getTrackId());
        }
        return ids;
    }
}
