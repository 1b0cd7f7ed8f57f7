/*
 * A static, thread-safe map from track id to AdEntity. Registering a track id again replaces its
 * entity, lookup gives null for an id never registered, and a null track id or entity throws.
 */
package registry;

import com.tapsdk.tapad.model.entities.AdEntity;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entity behind each fetched AdInfo, by track id.
 */
public class AdInfoRegistry {

    private static final Map<String, AdEntity> entities = new ConcurrentHashMap<>();

    public static void register(AdInfo adInfo, AdEntity entity) {
        entities.put(adInfo.trackId, entity);
    }

    public static AdEntity lookup(AdInfo adInfo) {
        return entities.get(adInfo.trackId);
    }
}
