/*
 * Reads the personalised-ad mode straight from the config, unchanged.
 */
package settings;

import com.tapsdk.tapad.TapAdConfig;

public class AdModelSettings {

    /** 1 when the app allows personalised ads. */
    public static int getMode(TapAdConfig config) {
        return config.mPersonalizedAdMode;
    }
}
