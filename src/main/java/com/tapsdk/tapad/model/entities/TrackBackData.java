/*
 * An immutable Parcelable holding the request id, response id and space id. writeToParcel and the
 * Parcel constructor must keep the same field order, two strings then a long, or the values come
 * back swapped.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Ids that tie an ad or an error back to the bid it came from.
 */
public class TrackBackData implements Parcelable {
    public final String requestId;
    public final String responseId;
    /**
     * ApiCodeException sets this to -1.
     */
    public final long spaceId;

    public TrackBackData(String requestId, String responseId, long spaceId) {
        this.requestId = requestId;
        this.responseId = responseId;
        this.spaceId = spaceId;
    }

    protected TrackBackData(Parcel in) {
        // Java evaluates the arguments from left to right, so the reads run in the write order of
        // writeToParcel.
        this(in.readString(), in.readString(), in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeString(responseId);
        dest.writeLong(spaceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TrackBackData> CREATOR = new Creator<TrackBackData>() {
        @Override
        public TrackBackData createFromParcel(Parcel in) {
            return new TrackBackData(in);
        }

        @Override
        public TrackBackData[] newArray(int size) {
            return new TrackBackData[size];
        }
    };
}
