/*
 * Write-through key/value store: each put goes to an in-memory map and to the KvStore opened as
 * SimpleCache, and get serves from memory, filling it from disk on a miss. With a null context no
 * store is opened, so put does nothing and get returns an empty string.
 */
package app.cache;

import android.content.Context;

import storage.KvStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 使用 Kv 实现的缓存存储，并在内存中保留一份副本
 */
public final class SimpleCacheStore implements CacheStore {
    private static volatile Context appContext;
    private final Map<String, String> memoryCache = new ConcurrentHashMap<>();
    private KvStore diskCache;

    public SimpleCacheStore(Context context) {
        if (context == null) return;
        appContext = context.getApplicationContext();
        if (!KvStore.isInitialized()) {
            KvStore.init(appContext);
        }
        diskCache = KvStore.open("SimpleCache");
    }

    @Override
    public synchronized void remove(String key) {
        memoryCache.remove(key);
        if (diskCache != null) {
            diskCache.remove(key);
        }
    }

    @Override
    public synchronized void put(String key, String value) {
        if (diskCache == null) return;
        memoryCache.put(key, value);
        diskCache.put(key, value);
    }

    @Override
    public synchronized String get(String key) {
        if (diskCache == null) return "";
        if (memoryCache.containsKey(key)) {
            return memoryCache.get(key);
        }
        // A missing key is cached as the empty default too, so later gets skip the disk.
        String result =  diskCache.get(key, "");
        memoryCache.put(key, result);
        return result;
    }
}
