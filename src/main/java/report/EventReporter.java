/*
 * Sends one event as a JSON POST through the "TapAdSDK" client, off the caller's thread. report
 * queues the work on the io scheduler and returns at once, and the task reads the Builder's fields
 * only when it runs.
 */
package report;

import com.tapsdk.tapad.ApiClientRegistry;
import com.tapsdk.tapad.internal.utils.TapADLogger;

import org.json.JSONObject;

import io.reactivex.schedulers.Schedulers;

/**
 * Posts an event to its ReportTarget on the io scheduler; a failure is only logged.
 */
public class EventReporter {

    /**
     * The builder is read later on an io thread, so changing it after this call can change what is
     * sent.
     */
    public static void report(final ReportTarget target, final Builder builder) {
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                try {
                    // org.json's put drops a key whose value is null, so unset string fields are
                    // left out of the body, while an unset type is sent as 0.
                    JSONObject body = new JSONObject()
                            .put("media_id", builder.mediaId)
                            .put("type", builder.type)
                            .put("version_code", builder.versionCode)
                            .put("version_name", builder.versionName)
                            .put("event", builder.event);
                    // Before TapAdSdk.init, the registry gives null and this call throws inside
                    // the try, so the event is only logged as failed.
                    ApiClientRegistry.getInstance().getClient("TapAdSDK").postJson(target.path, null, null, body);
                } catch (Exception e) {
                    TapADLogger.w("event report fail", e);
                }
            }
        });
    }

    public static class Builder {
        private String mediaId;
        private int type;
        private String versionCode;
        private String versionName;
        private String event;

        public Builder mediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder versionCode(String versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Builder versionName(String versionName) {
            this.versionName = versionName;
            return this;
        }

        public Builder event(String event) {
            this.event = event;
            return this;
        }
    }
}
