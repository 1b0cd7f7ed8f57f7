/*
 * An unchecked exception that carries a status code, a description and, when known, the
 * TrackBackData of the failed bid, so that an error can be tied back to its request.
 */
package app.errors;

import com.tapsdk.tapad.model.entities.TrackBackData;

/**
 * A failed request: statusCode is the HTTP status, the server's business code or an SDK code.
 */
public class ApiException extends RuntimeException {
    public int statusCode;
    /** The error body of an HTTP failure, or the description of any other. */
    public final String desc;
    public final TrackBackData trackBackData;

    /**
     * Passes body on as desc and leaves trackBackData null.
     */
    public ApiException(int code, String message, String body) {
        this(code, message, body, null);
    }

    public ApiException(int code, String message, String desc, TrackBackData trackBackData) {
        super(message);
        this.statusCode = code;
        this.desc = desc;
        this.trackBackData = trackBackData;
    }
}
