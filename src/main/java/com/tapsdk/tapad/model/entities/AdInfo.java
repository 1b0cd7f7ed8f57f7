/*
 * Pairs one protobuf AdEntity with the TrackBackData of its bid and caches the entity's track id.
 * As a Parcelable, it writes the entity's protobuf bytes followed by the TrackBackData, and it
 * reads them back in that same order.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.protobuf.InvalidProtocolBufferException;

/**
 * One ad of a bid response, with the ids of that bid.
 */
public class AdInfo implements Parcelable {
    public final AdEntity adEntity;
    public final TrackBackData trackBackData;
    public final String trackId;

    public AdInfo(AdEntity adEntity, TrackBackData trackBackData) {
        this.adEntity = adEntity;
        this.trackBackData = trackBackData;
        // trackId is derived again from the entity here, and both constructors pass through this
        // one, so it always matches adEntity, including after unparcelling.
        this.trackId = adEntity.getTrackId();
    }

    protected AdInfo(Parcel in) throws InvalidProtocolBufferException {
        this(AdEntity.parseFrom(in.createByteArray()),
                in.<TrackBackData>readParcelable(TrackBackData.class.getClassLoader()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(adEntity.toByteArray());
        dest.writeParcelable(trackBackData, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel in) {
            try {
                return new AdInfo(in);
            } catch (InvalidProtocolBufferException e) {
                // Corrupt entity bytes surface as IllegalArgumentException, since createFromParcel
                // cannot throw the checked protobuf exception.
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };
}
