/*
 * Synchronously posts the device id, media id and a list of track ids to the preload endpoint and
 * returns the value of the parsed result.
 */
package ad.request;

import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.model.entities.AdExpoResult;

import java.util.HashMap;
import java.util.List;

import app.api.ApiClient;
import app.api.ResultHolder;
import network.ResponseType;
import util.DeviceIdProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreloadAdFetcher {

    public AdExpoResult fetchPreloadAd(TapAdConfig config, List<String> trackIds) throws JSONException {
        ApiClient apiClient = ApiClientRegistry.getInstance().getClient("TapAdSDK");

        HashMap<String, String> params = new HashMap<>();

        HashMap<String, String> headers = new HashMap<>();

        JSONObject body = new JSONObject();

        // If building the body throws, the stack trace is printed and the request is still sent
        // with whatever fields were already set.
        try {
            body.put("device_id", DeviceIdProvider.INSTANCE.getDeviceId());
            body.put("media_id", config.mMediaId);
            JSONArray jsonArray = new JSONArray();
            // Track ids keep their list order, and an empty list sends an empty array.
            for (int i = 0; i < trackIds.size(); i++) {
                jsonArray.put(trackIds.get(i));
            }
            body.put("track_id", jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ResultHolder<AdExpoResult> result = apiClient.postJsonParsed(new ResponseType<ResultHolder<AdExpoResult>>() {
        }, "/ad-config/pre_load", params, headers, body);
        return result.value;
    }
}
