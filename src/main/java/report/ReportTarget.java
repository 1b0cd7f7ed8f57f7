/*
 * Builds the event path from the media id and the event name; for example, media 1001 and event
 * "show" give "/sdk-event/1001/show".
 */
package report;

import com.tapsdk.tapad.TapAdConfig;

/**
 * Where one media's event reports go: a path on the "TapAdSDK" client.
 */
public class ReportTarget {

    public final String path;

    private ReportTarget(String path) {
        this.path = path;
    }

    public static ReportTarget forEvent(TapAdConfig config, String event) {
        return new ReportTarget("/sdk-event/" + config.mMediaId + "/" + event);
    }
}
