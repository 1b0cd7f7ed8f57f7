/*
 * Posts the user id, the ad's track id and, when present, the request's extra text to the reward
 * verification endpoint. It returns an Observable that maps the response wrapper to its
 * RewardResult value. The JSON body is built when verifyReward is called, not on subscription.
 */
package ad.request;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.RewardResult;

import app.api.ApiClient;
import app.api.ResultHolder;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import network.ResponseType;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardVerifier {

    public Observable<RewardResult> verifyReward(AdRequest request, AdInfo adInfo, TapAdConfig config) {
        ApiClient apiClient = ApiClientRegistry.getInstance().getClient("TapAdSDK");

        JSONObject body = new JSONObject();

        try {
            body.put("user_id", request.userId);
            body.put("track_id", adInfo.trackId);
            // The extra field is left out entirely when it is null or empty, rather than sent as
            // an empty string.
            if (request.extra1 != null && request.extra1.length() > 0) {
                body.put("extra", request.extra1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return apiClient.postJsonAsync(new ResponseType<ResultHolder<RewardResult>>() {

        }, "/ad-config/reward_verify", body).map(new Function<ResultHolder<RewardResult>, RewardResult>() {
            @Override
            public RewardResult apply(ResultHolder<RewardResult> rewardVerifyResultHolder) {
                return rewardVerifyResultHolder.value;
            }
        });
    }
}
