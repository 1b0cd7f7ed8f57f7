/*
 * Holds the server's SDK configuration. Through a Gson with underscore naming, such as
 * ResponseParser's, the key splash_timeout_duration_in_millis fills splashTimeoutDurationInMillis,
 * and keys that are absent leave null or zero.
 */
package com.tapsdk.tapad.model.entities;

import java.util.List;

/**
 * The SDK configuration the server sends, read from snake_case JSON.
 */
public class AdConfiguration {
    public FeatureFlags featureFlags;
    public long splashTimeoutDurationInMillis;
    public DefaultImages defaultImages;

    public static class FeatureFlags {
        public List<FeatureFlag> flags;
    }

    public static class DefaultImages {
        public ImageInfo horizontalDefaultImageInfo;
        public ImageInfo verticalDefaultImageInfo;
    }

    public static class ImageInfo {
        public String imageUrl;
    }
}
