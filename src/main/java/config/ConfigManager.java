/*
 * Holds the browser user agent and two host maps taken from feature flags, all of them swapped in
 * by refresh. Lookups read whatever the last refresh stored, so before the first refresh the user
 * agent is empty and both maps give "". getUserAgent hands out the user agent only for URLs whose
 * host HostWhitelist contains.
 */
package config;

import android.net.Uri;
import android.webkit.WebSettings;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.internal.utils.TapADLogger;

import org.json.JSONObject;

import util.HostWhitelist;

/**
 * The browser user agent and the hosts the feature flags point the SDK at.
 */
public class ConfigManager {

    /**
     * These are volatile because refresh replaces whole values that other threads then read, each
     * change being one reference swap.
     */
    private volatile String browserUserAgent = "";
    private volatile JSONObject customHosts = new JSONObject();
    private volatile JSONObject fallbackHosts = new JSONObject();

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return InstanceHolder.instance;
    }

    static class InstanceHolder {
        public static ConfigManager instance = new ConfigManager();
    }

    /**
     * Runs on the main thread, which the WebView's default user agent needs.
     */
    public void refresh() {
        try {
            browserUserAgent = WebSettings.getDefaultUserAgent(ContextHolder.context);
        } catch (Exception e) {
            TapADLogger.w("read browser user agent fail", e);
        }
        // Each flag holds JSON text that maps a default host to a replacement host; a flag that is
        // missing, not a string or malformed yields an empty map.
        customHosts = hostMap("custom_host");
        fallbackHosts = hostMap("fallback_host");
    }

    private JSONObject hostMap(String flag) {
        try {
            return new JSONObject(RemoteConfig.getInstance().get(flag, String.class, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public String getBrowserUserAgent() {
        return browserUserAgent;
    }

    public boolean shouldAppendUserAgent(String url) {
        return HostWhitelist.getInstance().contains(Uri.parse(url).getHost());
    }

    public String getUserAgent(String url) {
        return shouldAppendUserAgent(url) ? browserUserAgent : "";
    }

    public String getHost(String defaultHost) {
        return customHosts.optString(defaultHost, "");
    }

    public String getFallbackHost(String defaultHost) {
        return fallbackHosts.optString(defaultHost, "");
    }
}
