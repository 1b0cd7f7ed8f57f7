/*
 * An ApiException whose message and description are both desc; its TrackBackData holds requestId,
 * trackId as the response id, and space id -1.
 */
package error;

import app.errors.ApiException;

import com.tapsdk.tapad.model.entities.TrackBackData;

/**
 * A bid answered without an error code but with no ads.
 */
public class ApiCodeException extends ApiException {
    public ApiCodeException(int code, String desc, String requestId, String trackId) {
        super(code, desc, desc, new TrackBackData(requestId, trackId, -1L));
    }
}
