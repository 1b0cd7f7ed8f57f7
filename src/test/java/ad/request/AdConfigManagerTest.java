/*
 * Drives the AdConfigManager singleton against a local ad server that Sdk.start brings up before
 * each test and that is stopped after it. The tests cover the sync and async queries and the rule
 * that one fetched configuration is kept and reused. They also check how its flags reach
 * RemoteConfig and HostWhitelist, and the count of consecutive server errors that ends fetching,
 * judged by the requests recorded at /sdk-config/global_config.
 */
package ad.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.model.entities.AdConfiguration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServerStub;
import config.RemoteConfig;
import testing.Sdk;
import util.HostWhitelist;

@RunWith(RobolectricTestRunner.class)
public class AdConfigManagerTest {

    private AdServerStub server;
    private final TapAdConfig config = new TapAdConfig();

    @Before
    public void setUp() throws Exception {
        server = Sdk.start();
        // Media id 1001 is expected as media_id in the config request body and in the event path
        // /sdk-event/1001/.
        config.mMediaId = 1001;
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void startThenConfigurationGivesTheServersSplashTimeout() throws Exception {
        server.splashTimeoutMillis = 4500;
        // Dropping the whitelist flag shows that a configuration without it still yields the
        // server's splash timeout.
        server.flags.remove("net_host_whitelist");
        AdConfiguration configuration = AdConfigManager.getInstance().queryAdConfigurationSync(config);
        assertEquals(4500, configuration.splashTimeoutDurationInMillis);
    }

    @Test
    public void fetchedConfigurationIsKeptAndItsFlagsApplied() throws Exception {
        AdConfigManager manager = AdConfigManager.getInstance();
        // Before any fetch the manager reports -1 and an empty URL.
        assertEquals(-1, manager.getSplashTimeoutMillis());
        assertEquals("", manager.getHorizontalDefaultImageUrl());
        server.flags.put("refresh_seconds", "30");
        server.flags.put("mode", "on");
        // A flag with an empty value and one with an empty name are served so the lookups below
        // can show that neither is stored; both return the caller's default.
        server.flags.put("empty_value", "");
        server.flags.put("", "nameless");
        server.flags.put("net_host_whitelist", "[\"ads.example\"]");

        AdConfiguration first = manager.queryAdConfigurationSync(config);
        AdConfiguration second = manager.queryAdConfigurationSync(config);

        // The same object and a single recorded request show that the second query is answered
        // from the kept configuration without a new fetch.
        assertSame(first, second);
        assertEquals(1, server.received("/sdk-config/global_config").size());
        JSONObject sent = new JSONObject(server.received("/sdk-config/global_config").get(0).getBody().readUtf8());
        assertEquals(1001, sent.getLong("media_id"));
        assertEquals(3000, manager.getSplashTimeoutMillis());
        assertEquals(server.horizontalImageUrl, manager.getHorizontalDefaultImageUrl());
        assertEquals(server.verticalImageUrl, manager.getVerticalDefaultImageUrl());
        RemoteConfig remote = RemoteConfig.getInstance();
        // The string "30" is read back as Integer 30 when Integer.class is asked for.
        assertEquals(Integer.valueOf(30), remote.get("refresh_seconds", Integer.class, -1));
        assertEquals("on", remote.get("mode", String.class, ""));
        assertEquals("missing", remote.get("empty_value", String.class, "missing"));
        assertEquals("missing", remote.get("", String.class, "missing"));
        assertTrue(HostWhitelist.getInstance().contains("ads.example"));
        // The event is posted in the background, so the test waits for it before asserting.
        Sdk.idleUntil(() -> !server.received("/sdk-event/1001/").isEmpty());
        assertFalse(server.received("/sdk-event/1001/").isEmpty());
    }

    @Test
    public void asyncQueryEmitsTheConfiguration() throws Exception {
        // Sdk.await returns an observer whose first value is the emitted configuration, which must
        // be the very instance the manager now holds.
        AdConfiguration configuration = Sdk.await(AdConfigManager.getInstance().queryAdConfigurationAsync(config)).values().get(0);
        assertSame(AdConfigManager.getInstance().getConfig(), configuration);
    }

    @Test
    public void onlyThreeServerErrorsInARowStopFetching() throws Exception {
        AdConfigManager manager = AdConfigManager.getInstance();
        // 404 does not count; an empty good answer clears the streak.
        int[] answers = {500, 404, 500, 204, 500, 502, 503};
        for (int status : answers) {
            server.answerConfigWith(status);
        }
        // Tracing the streak: 500 makes 1, 404 leaves 1, 500 makes 2, 204 resets to 0, then 500,
        // 502 and 503 make 3, so every one of these seven queries yields null.
        for (int i = 0; i < answers.length; i++) {
            assertNull(manager.queryAdConfigurationSync(config));
        }
        assertEquals(answers.length, server.received("/sdk-config/global_config").size());

        // After three server errors in a row, the eighth query returns null without sending
        // anything, so the request count stays at seven.
        assertNull(manager.queryAdConfigurationSync(config));
        assertEquals(answers.length, server.received("/sdk-config/global_config").size());
    }

    @Test
    public void aGoodAnswerBetweenServerErrorsKeepsFetching() throws Exception {
        // The 204 splits the errors into two runs of two, so the streak never reaches three and
        // the sixth query still fetches, getting the default 3000 ms timeout.
        int[] answers = {500, 500, 204, 500, 500};
        for (int status : answers) {
            server.answerConfigWith(status);
        }
        for (int i = 0; i < answers.length; i++) {
            AdConfigManager.getInstance().queryAdConfigurationSync(config);
        }
        AdConfiguration configuration = AdConfigManager.getInstance().queryAdConfigurationSync(config);
        assertEquals(3000, configuration.splashTimeoutDurationInMillis);
    }
}
