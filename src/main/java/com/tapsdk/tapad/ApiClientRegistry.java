/*
 * A process-wide map from client name to ApiClient, created lazily by its holder class and filled
 * by TapAdSdk.init through the package-private register.
 */
package com.tapsdk.tapad;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.api.ApiClient;

/**
 * The named HTTP clients that TapAdSdk.init registers.
 */
public class ApiClientRegistry {

    private final Map<String, ApiClient> clients = new ConcurrentHashMap<>();

    private ApiClientRegistry() {
    }

    public static ApiClientRegistry getInstance() {
        return InstanceHolder.instance;
    }

    static class InstanceHolder {
        public static ApiClientRegistry instance = new ApiClientRegistry();
    }

    /**
     * A name that is already registered has its client replaced.
     */
    void register(String name, ApiClient client) {
        clients.put(name, client);
    }

    /**
     * Gives null before init and for a name that was never registered.
     */
    public ApiClient getClient(String name) {
        return clients.get(name);
    }
}
