/*
 * A process-wide, thread-safe store of named values. get checks the stored type, so a caller
 * asking for a String receives the default when the name is missing or holds another type.
 */
package config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The feature flags of the ad configuration, by name.
 */
public class RemoteConfig {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private RemoteConfig() {
    }

    public static RemoteConfig getInstance() {
        return InstanceHolder.instance;
    }

    static class InstanceHolder {
        public static RemoteConfig instance = new RemoteConfig();
    }

    /**
     * A null name or value throws NullPointerException, because ConcurrentHashMap accepts no
     * nulls.
     */
    public void put(String name, Object value) {
        values.put(name, value);
    }

    /**
     * The value stored under name when it is of type cls, else defaultValue.
     */
    public <T> T get(String name, Class<T> cls, T defaultValue) {
        Object value = values.get(name);
        return cls.isInstance(value) ? cls.cast(value) : defaultValue;
    }
}
