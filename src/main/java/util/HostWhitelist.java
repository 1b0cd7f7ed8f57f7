/*
 * Holds one process-wide set of host names. update replaces the whole set from a JSON array, and
 * contains checks a host against it, returning false for null or before any update.
 */
package util;

import org.json.JSONArray;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Hosts that may receive the SDK's user agent, from the net_host_whitelist flag.
 */
public class HostWhitelist {

    private volatile Set<String> hosts = Collections.emptySet();

    private HostWhitelist() {
    }

    public static HostWhitelist getInstance() {
        return InstanceHolder.instance;
    }

    static class InstanceHolder {
        public static HostWhitelist instance = new HostWhitelist();
    }

    public void update(JSONArray array) {
        Set<String> next = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            next.add(array.optString(i));
        }
        // The new set is filled first and then the volatile reference is swapped, so contains sees
        // either the old set or the finished new one, never a half-built set.
        hosts = next;
    }

    public boolean contains(String host) {
        return host != null && hosts.contains(host);
    }
}
