/*
 * Gives a per-install UUID kept in the "TapAdDevice" preferences, treating an empty stored id as
 * absent. The method is synchronized so two first calls cannot create two ids, and it needs
 * TapAdSdk.init to have set the context.
 */
package util;

import com.tapsdk.tapad.ContextHolder;

import java.util.UUID;

import storage.KvStore;

/**
 * A random device id, made once and kept.
 */
public enum DeviceIdProvider {
    INSTANCE;

    public synchronized String getDeviceId() {
        if (!KvStore.isInitialized()) {
            KvStore.init(ContextHolder.context);
        }
        KvStore store = KvStore.open("TapAdDevice");
        String id = store.get("device_id", "");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            store.put("device_id", id);
        }
        return id;
    }
}
