/*
 * Runs ApiClient against the loopback AdServerStub that Sdk.start starts fresh for each test,
 * getting clients by name from ApiClientRegistry. The tests cover parsed GET and POST bodies, how
 * HTTP errors and unreachable hosts become ApiException codes, the User-Agent header, the error
 * each bad bid answer maps to, and postRaw's status. closedClient and the extra MockWebServer call
 * TapAdSdk.init again with another base URL, so any client needed after that is fetched from the
 * registry again.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.model.entities.AdExpoResult;
import com.tapsdk.tapad.model.entities.AdItem;
import com.tapsdk.tapad.model.entities.AdRequest2;
import com.tapsdk.tapad.model.entities.AdResponse;
import com.tapsdk.tapad.model.entities.ApkInfoWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebSettings;

import java.util.Collections;
import java.util.List;

import adserver.AdServerStub;
import app.errors.ApiException;
import config.ConfigManager;
import config.RemoteConfig;
import error.ApiCodeException;
import network.ResponseType;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import testing.Sdk;
import util.HostWhitelist;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private AdServerStub server;
    private ApiClient client;

    @Before
    public void setUp() throws Exception {
        // Sdk.start resets process state and inits the SDK with the stub's URL before the registry
        // is asked, so the client talks to this test's server.
        server = Sdk.start();
        client = ApiClientRegistry.getInstance().getClient("TapAdSDK");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void parsedCallsReturnTheParsedBody() throws Exception {
        server.putApkInfo("com.example.game", "Example Game", "1.2");
        // The empty anonymous subclass keeps the generic argument readable at runtime. Only the
        // package name is passed, and the stub serves it only on /apk_info/<package>, wrapped as
        // {"value":{"details":...}}.
        ResultHolder<ApkInfoWrapper> apk = ApiClientRegistry.getInstance().getClient("AdMaterial")
                .getParsed(new ResponseType<ResultHolder<ApkInfoWrapper>>() {}, "com.example.game", null, null);
        assertEquals("Example Game", apk.value.details.appName);

        // The stub's pre_load gives expo_status 1 only to track ids it handed out in a bid, so an
        // id it never served comes back with 0.
        JSONObject body = new JSONObject().put("track_id", new JSONArray().put("never-served"));
        ResultHolder<AdExpoResult> expo = client.postJsonParsed(new ResponseType<ResultHolder<AdExpoResult>>() {},
                "/ad-config/pre_load", null, null, body);
        assertEquals("never-served", expo.value.expoInfoList.get(0).trackId);
        assertEquals(0, expo.value.expoInfoList.get(0).expoStatus);
    }

    @Test
    public void failuresBecomeApiExceptions() throws Exception {
        try {
            // The stub has no entry for "unknown" and answers 404 with the message "unknown
            // package". The test expects both the status and the text on the exception.
            client.getText("/apk_info/unknown", null, null);
            fail();
        } catch (ApiException e) {
            assertEquals(404, e.statusCode);
            assertTrue(e.desc.contains("unknown package"));
        }
        try {
            // Nothing is listening, so no HTTP status exists; the test expects 9999 for a request
            // that never got an answer.
            closedClient().getText("/sdk-event/x", null, null);
            fail();
        } catch (ApiException e) {
            assertEquals(9999, e.statusCode);
        }
    }

    @Test
    public void userAgentFollowsTheBrowserFlagAndHostWhitelist() throws Exception {
        ShadowWebSettings.setDefaultUserAgent("A");
        // Refresh so the config comes from the stub's default flags, which do not set
        // browser_ua_enable.
        ConfigManager.getInstance().refresh();
        String both = "A " + TapAdSdk.USER_AGENT;

        // With the flag unset, the test expects the WebView agent followed by the SDK agent.
        assertEquals(both, sentUserAgent());

        // Set directly in RemoteConfig, with no round trip to the server.
        RemoteConfig.getInstance().put("browser_ua_enable", 1);
        assertEquals("A", sentUserAgent());

        // After the stub's host is whitelisted, the test expects the combined agent again even
        // though the flag is still 1.
        HostWhitelist.getInstance().update(new JSONArray().put(Uri.parse(server.url()).getHost()));
        assertEquals(both, sentUserAgent());
    }

    /**
     * Earlier calls in the same test stay in the stub's log, so the header is read from the last
     * matching request.
     */
    private String sentUserAgent() throws Exception {
        client.postJson("/sdk-event/ua", null, Collections.<String, String>emptyMap(), new JSONObject());
        List<RecordedRequest> sent = server.received("/sdk-event/ua");
        return sent.get(sent.size() - 1).getHeader("User-Agent");
    }

    @Test
    public void requestAdTurnsEachBadAnswerIntoItsError() throws Exception {
        // Space 2 is known with zero ads. Space 1 is unknown, so the stub sets code 40004 and "no
        // ads for space 1".
        server.serveSpace(2, 0);
        assertRequestAdFails(client, bid(1), 40004, "no ads for space 1");
        try {
            // An answer with no ads and no code is expected to fail as COMMON_UNKOWN_ERROR.
            client.requestAd("/bid/adn_sdk/api_v2", null, null, bid(2));
            fail();
        } catch (ApiCodeException e) {
            assertEquals(ErrorCodeEnum.COMMON_UNKOWN_ERROR.getCode(), e.statusCode);
        }
        assertRequestAdFails(closedClient(), bid(1), ErrorCodeEnum.COMMON_NET_ERROR.getCode(), null);

        // One queued protobuf answer that has a message but no code, a case the stub's bid never
        // produces. The test expects COMMON_PARAM_INTERERROR carrying that message.
        MockWebServer odd = new MockWebServer();
        odd.enqueue(new MockResponse().setBody(new Buffer().write(
                AdResponse.newBuilder().setMessage("bad space").build().toByteArray())));
        odd.start();
        try {
            TapAdSdk.init(RuntimeEnvironment.getApplication(), odd.url("/").toString());
            assertRequestAdFails(ApiClientRegistry.getInstance().getClient("TapAdSDK"), bid(1),
                    ErrorCodeEnum.COMMON_PARAM_INTERERROR.getCode(), "bad space");
        } finally {
            odd.shutdown();
        }
    }

    /**
     * Passing a null message skips the message check and compares only the code.
     */
    private static void assertRequestAdFails(ApiClient client, AdRequest2 request, int code, String message) {
        try {
            client.requestAd("/bid/adn_sdk/api_v2", null, null, request);
            fail();
        } catch (ApiException e) {
            assertEquals(code, e.statusCode);
            if (message != null) {
                assertEquals(message, e.getMessage());
            }
        }
    }

    @Test
    public void postRawReturnsTheHttpStatus() throws Exception {
        // postRaw is expected to return the status rather than throw: 200 from the stub's
        // /sdk-event/ route and 404 from its fallback.
        assertEquals(200, client.postRaw("/sdk-event/raw", null, null, new byte[]{1, 2}));
        assertEquals(404, client.postRaw("/nowhere", null, null, new byte[]{1, 2}));
        assertEquals(2, server.received("/sdk-event/raw").get(0).getBodySize());
    }

    private static AdRequest2 bid(int spaceId) {
        return AdRequest2.newBuilder().setRequestId("r" + spaceId)
                .addAdItem(AdItem.newBuilder().setSpaceId(spaceId)).build();
    }

    /**
     * Starting and then shutting down a MockWebServer yields a port with nothing listening. The
     * trailing "/" is cut as in AdServerStub.url.
     */
    private static ApiClient closedClient() throws Exception {
        MockWebServer closed = new MockWebServer();
        closed.start();
        String url = closed.url("/").toString();
        closed.shutdown();
        TapAdSdk.init(RuntimeEnvironment.getApplication(), url.substring(0, url.length() - 1));
        return ApiClientRegistry.getInstance().getClient("TapAdSDK");
    }
}
