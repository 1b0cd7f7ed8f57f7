/*
 * Stand-in for the ad server, which can't be had here: an okhttp3 MockWebServer dispatcher on
 * loopback that answers from what it is sent and keeps what it served for the next answers.
 */
package adserver;

import com.tapsdk.tapad.model.entities.AdEntity;
import com.tapsdk.tapad.model.entities.AdItem;
import com.tapsdk.tapad.model.entities.AdRequest2;
import com.tapsdk.tapad.model.entities.AdResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Answers the SDK's HTTP calls on a loopback MockWebServer by path: configuration, protobuf bids,
 * pre-load, reward verification, package info and events, with 404 for other paths and 400
 * carrying the exception message when handling a request throws. Each request is recorded before
 * it is handled, so received(prefix) can filter them later. serveSpace, putApkInfo,
 * answerConfigWith and the public fields shape later answers. A bid gives each ad a new track id
 * and remembers it, and pre-load and reward verification count only remembered ids as exposed or
 * granted. A bid for a space with no configured count gets code 40004 and no ads for that space or
 * any later one.
 */
public class AdServerStub extends Dispatcher {

    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    /** Every request received, in order. */
    public final List<RecordedRequest> received = new CopyOnWriteArrayList<>();
    /** The feature flags of the configuration, by name. */
    public final Map<String, String> flags = new ConcurrentHashMap<>();
    public volatile long splashTimeoutMillis = 3000;
    public volatile String horizontalImageUrl = "https://img.example/h.png";
    public volatile String verticalImageUrl = "https://img.example/v.png";
    /** How long a served ad lives, in seconds. */
    public volatile long adLifetimeSeconds = 3600;

    private final Map<Integer, Integer> adsPerSpace = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> apkInfo = new ConcurrentHashMap<>();
    private final Set<String> servedTrackIds = ConcurrentHashMap.newKeySet();
    private final Queue<Integer> configStatuses = new ConcurrentLinkedQueue<>();
    private final MockWebServer server = new MockWebServer();

    public AdServerStub() {
        flags.put("net_host_whitelist", "[]");
    }

    /** Starts on loopback; the SDK's base URL is then url(). */
    public AdServerStub start() throws IOException {
        SERVER_LOG.setLevel(Level.WARNING);
        server.setDispatcher(this);
        server.start();
        return this;
    }

    public String url() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** Bids for spaceId get adCount ads from now on. */
    public void serveSpace(int spaceId, int adCount) {
        adsPerSpace.put(spaceId, adCount);
    }

    public void putApkInfo(String packageName, String appName, String versionName) throws Exception {
        apkInfo.put(packageName, new JSONObject().put("package_name", packageName)
                .put("app_name", appName).put("version_name", versionName));
    }

    /** The next configuration request is answered with this HTTP status and no configuration. */
    public void answerConfigWith(int status) {
        configStatuses.add(status);
    }

    /** The requests received on paths starting with prefix. */
    public List<RecordedRequest> received(String prefix) {
        List<RecordedRequest> list = new ArrayList<>();
        for (RecordedRequest request : received) {
            if (request.getPath().startsWith(prefix)) {
                list.add(request);
            }
        }
        return list;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        received.add(request);
        byte[] body = request.getBody().clone().readByteArray();
        String path = request.getPath();
        try {
            if (path.startsWith("/sdk-config/global_config")) {
                return config();
            } else if (path.startsWith("/bid/adn_sdk/api_v2")) {
                return bid(AdRequest2.parseFrom(body));
            } else if (path.startsWith("/ad-config/pre_load")) {
                return preLoad(new JSONObject(new String(body, "UTF-8")));
            } else if (path.startsWith("/ad-config/reward_verify")) {
                String trackId = new JSONObject(new String(body, "UTF-8")).optString("track_id");
                return json(new JSONObject().put("granted", servedTrackIds.contains(trackId)));
            } else if (path.startsWith("/apk_info/")) {
                JSONObject details = apkInfo.get(path.substring("/apk_info/".length()));
                if (details == null) {
                    return new MockResponse().setResponseCode(404).setBody("{\"message\":\"unknown package\"}");
                }
                return json(new JSONObject().put("details", details));
            } else if (path.startsWith("/sdk-event/")) {
                return new MockResponse().setBody("{}");
            }
            return new MockResponse().setResponseCode(404).setBody("{\"message\":\"no such path\"}");
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody("{\"message\":\"" + e.getMessage() + "\"}");
        }
    }

    private MockResponse config() throws Exception {
        Integer status = configStatuses.poll();
        if (status != null) {
            return new MockResponse().setResponseCode(status).setBody(status >= 400 ? "{\"message\":\"failed\"}" : "");
        }
        JSONArray flagList = new JSONArray();
        for (Map.Entry<String, String> flag : flags.entrySet()) {
            flagList.put(new JSONObject().put("name", flag.getKey()).put("value", flag.getValue()));
        }
        return json(new JSONObject()
                .put("feature_flags", new JSONObject().put("flags", flagList))
                .put("splash_timeout_duration_in_millis", splashTimeoutMillis)
                .put("default_images", new JSONObject()
                        .put("horizontal_default_image_info", new JSONObject().put("image_url", horizontalImageUrl))
                        .put("vertical_default_image_info", new JSONObject().put("image_url", verticalImageUrl))));
    }

    private MockResponse bid(AdRequest2 request) {
        AdResponse.Builder response = AdResponse.newBuilder()
                .setRequestId(request.getRequestId())
                .setResponseId(UUID.randomUUID().toString())
                .setTrackId(UUID.randomUUID().toString());
        for (AdItem item : request.getAdItemList()) {
            Integer count = adsPerSpace.get(item.getSpaceId());
            if (count == null) {
                response.setCode(40004).setMessage("no ads for space " + item.getSpaceId());
                break;
            }
            for (int i = 0; i < count; i++) {
                String trackId = UUID.randomUUID().toString();
                servedTrackIds.add(trackId);
                response.addAds(AdEntity.newBuilder().setTrackId(trackId)
                        .setExpireTime(System.currentTimeMillis() / 1000 + adLifetimeSeconds));
            }
        }
        return new MockResponse().setHeader("Content-Type", "application/x-protobuf")
                .setBody(new Buffer().write(response.build().toByteArray()));
    }

    private MockResponse preLoad(JSONObject body) throws Exception {
        JSONArray trackIds = body.getJSONArray("track_id");
        JSONArray infos = new JSONArray();
        for (int i = 0; i < trackIds.length(); i++) {
            String trackId = trackIds.getString(i);
            infos.put(new JSONObject().put("track_id", trackId).put("expo_status", servedTrackIds.contains(trackId) ? 1 : 0));
        }
        return json(new JSONObject().put("expo_info_list", infos));
    }

    private static MockResponse json(JSONObject value) throws Exception {
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody(new JSONObject().put("value", value).toString());
    }
}
