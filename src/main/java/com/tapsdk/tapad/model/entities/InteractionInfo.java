/*
 * Holds how an ad reacts to user interaction: interaction and landing types, URLs, trigger and
 * floating-layer styles, mini-program info and a free-form extra JSON string. The AdInfo2
 * constructor builds it and lets RemoteConfig values replace the ad's own values where they are
 * set. The Parcel constructor and writeToParcel carry it between components in one fixed field
 * order. Most extract methods check a RemoteConfig key first, then the parsed extra JSON, then a
 * hard-coded default. Each catches parsing errors, so a bad or missing key yields the default.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import org.json.JSONException;
import org.json.JSONObject;

import config.RemoteConfig;

@Keep
public class InteractionInfo implements Parcelable {
    /**
     * Rebuilds instances through the protected Parcel constructor, so it depends on the field
     * order used in writeToParcel.
     */
    public static final Parcelable.Creator<InteractionInfo> CREATOR = new Parcelable.Creator<InteractionInfo>() {
        @Override
        public InteractionInfo createFromParcel(Parcel parcel) {
            return new InteractionInfo(parcel);
        }

        @Override
        public InteractionInfo[] newArray(int size) {
            return new InteractionInfo[size];
        }
    };
    private static final String TAG = "InteractionInfo";
    public final String deepLinkUrl;
    /**
     * Raw extra string as received. The AdInfo2 constructor may change extraObject after parsing,
     * so the two can differ.
     */
    public String extra;
    /**
     * Null when extra was not valid JSON and no fallback was set. Every extract method checks for
     * null and then returns its default.
     */
    public JSONObject extraObject;
    public final int floatingLayerStyle;
    /**
     * Only the value 1 enables starting a download from the floating layer. Unlike the other
     * styles, it has no RemoteConfig override.
     */
    private final int floatingLayerStyleStartDownload;
    public int interactionType;
    public final int landingType;
    public final String landingUrl;
    public final int triggerStyle;
    public final WxMiniProgramInfo wxMiniProgramInfo;

    public boolean canStartDownloadInFloatingLayer() {
        return 1 == this.floatingLayerStyleStartDownload;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean extractCloseTransferEnable() {
        // A RemoteConfig value other than -1 decides alone: 1 gives true, and any other value,
        // such as 0 or 2, gives false.
        int remoteValue = RemoteConfig.getInstance().getValue("exp_btn_close_transfer_activate", Integer.class, -1);
        boolean enabled = false;
        if (remoteValue != -1) {
            return remoteValue == 1;
        }
        try {
            // getInt throws when the key is missing or not numeric, and the catch turns that into
            // false.
            if (this.extraObject != null && this.extraObject.getInt("btn_close_transfer_activate") == 1) {
                enabled = true;
            }
            return enabled;
        } catch (Throwable unused) {
            return false;
        }
    }

    public boolean extractHotZoneInVideo() {
        try {
            // optInt falls back to 0, so a missing or non-numeric value reads as off.
            if (this.extraObject != null && this.extraObject.has("interstitial_video_hot_zone") && this.extraObject.optInt("interstitial_video_hot_zone", 0) == 1) {
                return true;
            }
            return false;
        } catch (Exception unused) {
            return false;
        }
    }

    public float extractShakeAngle() {
        try {
            if (this.extraObject != null && this.extraObject.has("shake_angle")) {
                // The int is widened to float, and without the key the default is 120.0f. The
                // AdInfo2 constructor may already have written a remote shake_angle into
                // extraObject.
                return this.extraObject.getInt("shake_angle");
            }
        } catch (Throwable unused) {
        }
        return 120.0f;
    }

    public boolean extractShakeV2Enable() {
        int remoteValue = RemoteConfig.getInstance().getValue("shake_v2_enable", Integer.class, -1);
        boolean enabled = false;
        if (remoteValue != -1) {
            if (remoteValue == 1) {
                enabled = true;
            }
            return enabled;
        }
        try {
            // This checks has before getInt, unlike extractCloseTransferEnable, but both return
            // false for a missing key.
            if (this.extraObject != null && this.extraObject.has("shake_v2_enable") && this.extraObject.getInt("shake_v2_enable") == 1) {
                enabled = true;
            }
            return enabled;
        } catch (Throwable unused) {
            return false;
        }
    }

    public String extractWaitInteractionContent() {
        try {
            // getJSONObject throws when auto_interaction_info is not an object, and the catch
            // returns an empty string. The description and icon getters below follow the same
            // pattern with their own keys.
            if (this.extraObject != null && this.extraObject.has("auto_interaction_info") && this.extraObject.getJSONObject("auto_interaction_info").has("content")) {
                return this.extraObject.getJSONObject("auto_interaction_info").getString("content");
            }
        } catch (Throwable unused) {
        }
        return "";
    }

    public String extractWaitInteractionDescription() {
        try {
            if (this.extraObject != null && this.extraObject.has("auto_interaction_info") && this.extraObject.getJSONObject("auto_interaction_info").has("description")) {
                return this.extraObject.getJSONObject("auto_interaction_info").getString("description");
            }
        } catch (Throwable unused) {
        }
        return "";
    }

    public boolean extractWaitInteractionEnable() {
        int remoteValue = RemoteConfig.getInstance().getValue("exp_wait_interaction_enable", Integer.class, -1);
        boolean enabled = false;
        if (remoteValue != -1) {
            return remoteValue == 1;
        }
        try {
            // With no has check, a missing wait_interaction_enable key throws inside getInt and
            // ends in the catch as false.
            if (this.extraObject != null && this.extraObject.getInt("wait_interaction_enable") == 1) {
                enabled = true;
            }
            return enabled;
        } catch (Throwable unused) {
            return false;
        }
    }

    public String extractWaitInteractionIconUrl() {
        try {
            if (this.extraObject != null && this.extraObject.has("auto_interaction_info") && this.extraObject.getJSONObject("auto_interaction_info").has("icon_image")) {
                return this.extraObject.getJSONObject("auto_interaction_info").getString("icon_image");
            }
        } catch (Throwable unused) {
        }
        return "";
    }

    public int extractWaitInteractionTime() {
        // RemoteConfig is read twice: once to test for -1 and once for the value. A remote 0 is
        // returned as is, so only -1 falls through to the JSON. Example: with the remote key unset
        // and auto_interaction_info.wait_time 5, the result is 5; with neither present, it is 0.
        if (RemoteConfig.getInstance().getValue("exp_auto_interaction_wait_time", Integer.class, -1) != -1) {
            return RemoteConfig.getInstance().getValue("exp_auto_interaction_wait_time", Integer.class, -1);
        }
        try {
            if (this.extraObject != null && this.extraObject.has("auto_interaction_info") && this.extraObject.getJSONObject("auto_interaction_info").has("wait_time")) {
                return this.extraObject.getJSONObject("auto_interaction_info").getInt("wait_time");
            }
        } catch (Throwable unused) {
        }
        return 0;
    }

    public int extractXShakeDegree() {
        // Every shake parameter uses this lookup order: the remote exp_shake_* value unless it is
        // -1, then shake_params in the JSON, then 120 for degrees or 30 for speeds. Example: with
        // the remote key unset and shake_params holding x_degree 90, the result is 90.
        if (RemoteConfig.getInstance().getValue("exp_shake_x_degree", Integer.class, -1) != -1) {
            return RemoteConfig.getInstance().getValue("exp_shake_x_degree", Integer.class, -1);
        }
        try {
            if (this.extraObject != null && this.extraObject.has("shake_params") && this.extraObject.getJSONObject("shake_params").has("x_degree")) {
                return this.extraObject.getJSONObject("shake_params").getInt("x_degree");
            }
        } catch (Throwable unused) {
        }
        return 120;
    }

    public boolean extractXShakeDegreeEnable() {
        // Enable flags follow one rule: a set remote value decides. Otherwise shake_params must
        // hold the key with value 1, and anything else, including a missing shake_params, is
        // false.
        int remoteValue = RemoteConfig.getInstance().getValue("exp_shake_x_degree_enable", Integer.class, -1);
        boolean enabled = false;
        if (remoteValue != -1) {
            return remoteValue == 1;
        }
        try {
            if (this.extraObject != null && this.extraObject.has("shake_params") && this.extraObject.getJSONObject("shake_params").has("x_degree_enable") && this.extraObject.getJSONObject("shake_params").getInt("x_degree_enable") == 1) {
                enabled = true;
            }
            return enabled;
        } catch (Throwable unused) {
            return false;
        }
    }

    public float extractXShakeSpeed() {
        if (RemoteConfig.getInstance().getValue("exp_shake_x_speed", Integer.class, -1) != -1) {
            // The int result is widened to float, and the fallback is 30.0f.
            return RemoteConfig.getInstance().getValue("exp_shake_x_speed", Integer.class, -1);
        }
        try {
            if (this.extraObject != null && this.extraObject.has("shake_params") && this.extraObject.getJSONObject("shake_params").has("x_speed")) {
                return this.extraObject.getJSONObject("shake_params").getInt("x_speed");
            }
        } catch (Throwable unused) {
        }
        return 30.0f;
    }

    public boolean extractXShakeSpeedEnable() {
        int remoteValue = RemoteConfig.getInstance().getValue("exp_shake_x_speed_enable", Integer.class, -1);
        boolean enabled = false;
        if (remoteValue != -1) {
            return remoteValue == 1;
        }
        try {
            if (this.extraObject != null && this.extraObject.has("shake_params") && this.extraObject.getJSONObject("shake_params").has("x_speed_enable") && this.extraObject.getJSONObject("shake_params").getInt("x_speed_enable") == 1) {
                enabled = true;
            }
            return enabled;
        } catch (Throwable unused) {
            return false;
        }
    }

    public int extractYShakeDegree() {
        // Y-axis counterpart of extractXShakeDegree: exp_shake_y_degree, then
        // shake_params.y_degree, then 120.
        if (RemoteConfig.getInstance().getValue("exp_shake_y_degree", Integer.class, -1) != -1) {
            return RemoteConfig.getInstance().getValue("exp_shake_y_degree", Integer.class, -1);
        }
        try {
            if (this.extraObject != null && this.extraObject.has("shake_params") && this.extraObject.getJSONObject("shake_params").has("y_degree")) {
                return this.extraObject.getJSONObject("shake_params").getInt("y_degree");
            }
        } catch (Throwable unused) {
        }
        return 120;
    }

    public boolean extractYShakeDegreeEnable() {
        int remoteValue = RemoteConfig.getInstance().getValue("exp_shake_y_degree_enable", Integer.class, -1);
        boolean enabled = false;
        if (remoteValue != -1) {
            return remoteValue == 1;
        }
        try {
            if (this.extraObject != null && this.extraObject.has("shake_params") && this.extraObject.getJSONObject("shake_params").has("y_degree_enable") && this.extraObject.getJSONObject("shake_params").getInt("y_degree_enable") == 1) {
                enabled = true;
            }
            return enabled;
        } catch (Throwable unused) {
            return false;
        }
    }

    public float extractYShakeSpeed() {
        // Reads exp_shake_y_speed, then shake_params.y_speed, and otherwise falls back to 30.0f.
        if (RemoteConfig.getInstance().getValue("exp_shake_y_speed", Integer.class, -1) != -1) {
            return RemoteConfig.getInstance().getValue("exp_shake_y_speed", Integer.class, -1);
        }
        try {
            if (this.extraObject != null && this.extraObject.has("shake_params") && this.extraObject.getJSONObject("shake_params").has("y_speed")) {
                return this.extraObject.getJSONObject("shake_params").getInt("y_speed");
            }
        } catch (Throwable unused) {
        }
        return 30.0f;
    }

    public boolean extractYShakeSpeedEnable() {
        int remoteValue = RemoteConfig.getInstance().getValue("exp_shake_y_speed_enable", Integer.class, -1);
        boolean enabled = false;
        if (remoteValue != -1) {
            return remoteValue == 1;
        }
        try {
            if (this.extraObject != null && this.extraObject.has("shake_params") && this.extraObject.getJSONObject("shake_params").has("y_speed_enable") && this.extraObject.getJSONObject("shake_params").getInt("y_speed_enable") == 1) {
                enabled = true;
            }
            return enabled;
        } catch (Throwable unused) {
            return false;
        }
    }

    public int extractZShakeDegree() {
        // Z-axis counterpart: exp_shake_z_degree, then shake_params.z_degree, then 120.
        if (RemoteConfig.getInstance().getValue("exp_shake_z_degree", Integer.class, -1) != -1) {
            return RemoteConfig.getInstance().getValue("exp_shake_z_degree", Integer.class, -1);
        }
        try {
            if (this.extraObject != null && this.extraObject.has("shake_params") && this.extraObject.getJSONObject("shake_params").has("z_degree")) {
                return this.extraObject.getJSONObject("shake_params").getInt("z_degree");
            }
        } catch (Throwable unused) {
        }
        return 120;
    }

    public boolean extractZShakeDegreeEnable() {
        int remoteValue = RemoteConfig.getInstance().getValue("exp_shake_z_degree_enable", Integer.class, -1);
        boolean enabled = false;
        if (remoteValue != -1) {
            return remoteValue == 1;
        }
        try {
            if (this.extraObject != null && this.extraObject.has("shake_params") && this.extraObject.getJSONObject("shake_params").has("z_degree_enable") && this.extraObject.getJSONObject("shake_params").getInt("z_degree_enable") == 1) {
                enabled = true;
            }
            return enabled;
        } catch (Throwable unused) {
            return false;
        }
    }

    public float extractZShakeSpeed() {
        // Reads exp_shake_z_speed, then shake_params.z_speed, and otherwise falls back to 30.0f.
        if (RemoteConfig.getInstance().getValue("exp_shake_z_speed", Integer.class, -1) != -1) {
            return RemoteConfig.getInstance().getValue("exp_shake_z_speed", Integer.class, -1);
        }
        try {
            if (this.extraObject != null && this.extraObject.has("shake_params") && this.extraObject.getJSONObject("shake_params").has("z_speed")) {
                return this.extraObject.getJSONObject("shake_params").getInt("z_speed");
            }
        } catch (Throwable unused) {
        }
        return 30.0f;
    }

    public boolean extractZShakeSpeedEnable() {
        int remoteValue = RemoteConfig.getInstance().getValue("exp_shake_z_speed_enable", Integer.class, -1);
        boolean enabled = false;
        if (remoteValue != -1) {
            return remoteValue == 1;
        }
        try {
            if (this.extraObject != null && this.extraObject.has("shake_params") && this.extraObject.getJSONObject("shake_params").has("z_speed_enable") && this.extraObject.getJSONObject("shake_params").getInt("z_speed_enable") == 1) {
                enabled = true;
            }
            return enabled;
        } catch (Throwable unused) {
            return false;
        }
    }

    public boolean isValidWxOpenSdk() {
        // wxMiniProgramInfo is dereferenced directly, so it must be non-null here. The result is
        // true only when both appId and originalId are non-empty.
        return !TextUtils.isEmpty(this.wxMiniProgramInfo.appId) && !TextUtils.isEmpty(this.wxMiniProgramInfo.originalId);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Fields are written in the exact order the Parcel constructor reads them, so adding or
        // moving a field means changing both methods together.
        parcel.writeInt(this.interactionType);
        parcel.writeString(this.deepLinkUrl);
        parcel.writeString(this.landingUrl);
        parcel.writeInt(this.floatingLayerStyle);
        parcel.writeInt(this.triggerStyle);
        parcel.writeInt(this.landingType);
        parcel.writeParcelable(this.wxMiniProgramInfo, flags);
        parcel.writeString(this.extra);
        // extraObject may hold a remote override that extra lacks, so it is written too.
        parcel.writeString(this.extraObject == null ? null : this.extraObject.toString());
        // This is written last because the Parcel constructor reads it last, after extraObject.
        parcel.writeInt(this.floatingLayerStyleStartDownload);
    }

    protected InteractionInfo(Parcel parcel) {
        // This empty string is replaced by whatever readString returns, which is null when null
        // was written.
        this.extra = "";
        this.interactionType = parcel.readInt();
        this.deepLinkUrl = parcel.readString();
        this.landingUrl = parcel.readString();
        this.floatingLayerStyle = parcel.readInt();
        this.triggerStyle = parcel.readInt();
        this.landingType = parcel.readInt();
        // The class loader of WxMiniProgramInfo is passed so the nested object can be recreated.
        this.wxMiniProgramInfo = parcel.readParcelable(WxMiniProgramInfo.class.getClassLoader());
        this.extra = parcel.readString();
        try {
            // On null or invalid JSON, extraObject stays null and the extract methods fall back to
            // their defaults.
            this.extraObject = new JSONObject(parcel.readString());
        } catch (JSONException | NullPointerException unused) {
        }
        this.floatingLayerStyleStartDownload = parcel.readInt();
    }

    @Override
    public String toString() {
        // Only four fields are printed, and landingUrl appears under the label h5Url.
        return "InteractionInfo{interactionType=" + this.interactionType + ", deepLinkUrl='" + this.deepLinkUrl + "', h5Url='" + this.landingUrl + "', extra='" + this.extra + "'}";
    }

    // Remote config values override the ad's own values; -1 means not set.
    public InteractionInfo(AdInfo2 adInfo2) {
        this.extra = "";
        // The interaction and landing type overrides are read first and applied together at the
        // end, because the remote interaction type decides how the remote landing type is used.
        int remoteInteractionType = RemoteConfig.getInstance().getValue("interaction_type", Integer.class, -1);
        int remoteLandingType = RemoteConfig.getInstance().getValue("landing_type", Integer.class, -1);
        this.deepLinkUrl = adInfo2.getDeepLinkUrl();
        int remoteTriggerStyle = RemoteConfig.getInstance().getValue("trigger_style", Integer.class, -1);
        // Example: an unset remote trigger_style (-1) keeps the ad's style, while a remote 2
        // replaces it.
        this.triggerStyle = remoteTriggerStyle == -1 ? adInfo2.getTriggerStyle() : remoteTriggerStyle;
        int remoteFloatLayerStyle = RemoteConfig.getInstance().getValue("float_layer_style", Integer.class, -1);
        this.floatingLayerStyle = remoteFloatLayerStyle == -1 ? adInfo2.getFloatingLayerStyle() : remoteFloatLayerStyle;
        this.extra = adInfo2.getExtra();
        try {
            // A null or non-JSON extra throws here. The error is logged and extraObject stays null
            // for the next block.
            this.extraObject = new JSONObject(adInfo2.getExtra());
        } catch (Throwable th) {
            Log.i(TAG, th.getMessage());
        }
        try {
            JSONObject shakeOverride = new JSONObject();
            int remoteShakeAngle = RemoteConfig.getInstance().getValue("shake_angle", Integer.class, -1);
            // Only a positive remote angle counts, so 0 and -1 both leave the ad's value. The
            // remote angle replaces the value only when the parsed extra already has shake_angle.
            // If that key is missing, extractShakeAngle still returns its default.
            if (remoteShakeAngle > 0) {
                shakeOverride.put("shake_angle", remoteShakeAngle);
                if (this.extraObject != null && this.extraObject.has("shake_angle")) {
                    this.extraObject.remove("shake_angle");
                    this.extraObject.put("shake_angle", remoteShakeAngle);
                }
            }
            // When extra did not parse, extraObject becomes shakeOverride, which holds just the
            // remote angle or nothing. The extract methods then see a possibly empty object.
            if (this.extraObject == null) {
                this.extraObject = shakeOverride;
            }
        } catch (Throwable th) {
            Log.i(TAG, th.getMessage());
        }
        // Four cases on the remote interaction type: -1 takes every field from the ad; 4 forces
        // type 4 with fixed mini-program info; 3 may also override the landing type; any other
        // value replaces only the interaction type.
        if (remoteInteractionType == -1) {
            this.landingUrl = adInfo2.getLandingUrl();
            this.landingType = adInfo2.getLandingType();
            this.interactionType = adInfo2.getInteractionType();
            this.wxMiniProgramInfo = new WxMiniProgramInfo(adInfo2.getMiniProgram());
        } else if (remoteInteractionType != 3) {
            if (remoteInteractionType == 4) {
                this.interactionType = 4;
                // For type 4, only a remote landing type of 1 keeps the ad's landing URL. Any
                // other value, -1 included, selects landing type 2 and a fixed URL.
                if (remoteLandingType == 1) {
                    this.landingType = 1;
                    this.landingUrl = adInfo2.getLandingUrl();
                } else {
                    this.landingType = 2;
                    this.landingUrl = "https://ad-server.example/dev-engine-g3/bid/wx302";
                }
                this.wxMiniProgramInfo = new WxMiniProgramInfo("YOUR_MINI_PROGRAM_ID", "", "YOUR_WX_APP_ID", "com.example.launcher");
            } else {
                this.interactionType = remoteInteractionType;
                this.landingUrl = adInfo2.getLandingUrl();
                this.landingType = adInfo2.getLandingType();
                this.wxMiniProgramInfo = new WxMiniProgramInfo(adInfo2.getMiniProgram());
            }
        } else if (remoteLandingType != -1) {
            // Remote type 3 with a set landing type: 1 keeps the ad URL, 2 and 3 use fixed URLs,
            // and any other value, such as 5, becomes landing type 0 with the ad URL.
            if (remoteLandingType == 1) {
                this.landingType = 1;
                this.landingUrl = adInfo2.getLandingUrl();
            } else if (remoteLandingType == 3) {
                this.landingType = 3;
                this.landingUrl = "https://ad-server.example/dev-engine-g3/bid/download";
            } else if (remoteLandingType == 2) {
                this.landingType = 2;
                this.landingUrl = "https://ad-server.example/dev-engine-g3/bid/wx302";
            } else {
                this.landingType = 0;
                this.landingUrl = adInfo2.getLandingUrl();
            }
            this.interactionType = 3;
            this.wxMiniProgramInfo = new WxMiniProgramInfo(adInfo2.getMiniProgram());
        } else {
            // Remote type 3 without a landing override keeps the ad's landing fields and only
            // forces the interaction type.
            this.landingUrl = adInfo2.getLandingUrl();
            this.landingType = adInfo2.getLandingType();
            this.interactionType = 3;
            this.wxMiniProgramInfo = new WxMiniProgramInfo(adInfo2.getMiniProgram());
        }
        // No RemoteConfig key applies to this field, so it always comes from the ad.
        this.floatingLayerStyleStartDownload = adInfo2.getFloatingLayerStyleStartDownload();
    }
}
