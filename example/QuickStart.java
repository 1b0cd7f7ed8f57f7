/*
 * Drives the SDK from an app's side under Robolectric, against an AdServerStub that the test
 * starts and stops itself. After init registers clients for the stub's URL, it prints the splash
 * timeout of the ad configuration and fetches rewarded ads for space 7. It then checks a reward
 * for the first ad and loads the same request again through loadAdsCacheFirst.
 */
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.model.entities.AdInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ad.request.AdConfigManager;
import ad.request.AdRepository;
import ad.request.RewardVerifier;
import adserver.AdServerStub;
import testing.Sdk;

/**
 * The SDK from an app's side, against the stand-in ad server: mvn -B -q test -Dtest=QuickStart
 */
@RunWith(RobolectricTestRunner.class)
public class QuickStart {

    @Test
    public void run() throws Exception {
        AdServerStub server = new AdServerStub().start();
        server.serveSpace(7, 2);
        // init comes first because it sets ContextHolder.context and the registry's clients, which
        // stay null and absent until then.
        TapAdSdk.init(RuntimeEnvironment.getApplication(), server.url());

        TapAdConfig config = new TapAdConfig();
        config.mMediaId = 1001;
        // Built from 32 characters plus a 16-character part, so the text past the first 32
        // characters is not empty.
        config.mMediaKey = "0123456789abcdef0123456789abcdef" + "cache-key-16byte";
        AdRequest request = new AdRequest();
        request.spaceId = 7;
        request.userId = "player-1";

        System.out.println("splash timeout: "
                + AdConfigManager.getInstance().queryAdConfigurationSync(config).splashTimeoutDurationInMillis + " ms");
        AdRepository repository = new AdRepository(RuntimeEnvironment.getApplication());
        // ads is the first entry of what Sdk.await gives back, and ads.get(0) below needs it to
        // hold at least one ad.
        List<AdInfo> ads = Sdk.await(repository.requestAds(request, config, AdType.RewardedAd)).values().get(0);
        System.out.println("track ids: " + trackIds(ads));
        System.out.println("reward granted: "
                + Sdk.await(new RewardVerifier().verifyReward(request, ads.get(0), config)).values().get(0).granted);
        System.out.println("from the cache: "
                + trackIds(Sdk.await(repository.loadAdsCacheFirst(request, config, AdType.RewardedAd)).values().get(0)));
        server.stop();
    }

    /**
     * Keeps the order of the ads; an empty list gives an empty list.
     */
    private static List<String> trackIds(List<AdInfo> ads) {
        List<String> ids = new ArrayList<>();
        for (AdInfo ad : ads) {
            ids.add(ad.trackId);
        }
        return ids;
    }
}
