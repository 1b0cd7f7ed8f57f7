/*
 * Returns the openid field from the profile JSON supplied by ProfileReader, or an empty string
 * when the field is absent or the text is not valid JSON.
 */
package ad.request;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenIdProvider {

    public String getOpenId() {
        JSONObject info;
        try {
            info = new JSONObject(ProfileReader.readProfileJson());

            if (info.has("openid")) {
                return info.getString("openid");
            }

        } catch (JSONException ignored) {
        }
        return "";
    }

    private OpenIdProvider() {

    }

    public static OpenIdProvider getInstance() {
        return OpenIdProvider.InstanceHolder.instance;
    }

    static class InstanceHolder {
        public static OpenIdProvider instance = new OpenIdProvider();
    }
}
