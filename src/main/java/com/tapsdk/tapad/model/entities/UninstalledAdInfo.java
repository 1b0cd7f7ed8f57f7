/*
 * Wraps one AdInfo for its not-installed state and parcels it as a nested Parcelable, so its bytes
 * are AdInfo's own entity bytes followed by its TrackBackData.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An ad whose APK was downloaded but not yet installed.
 */
public class UninstalledAdInfo implements Parcelable {
    public final AdInfo adInfo;

    public UninstalledAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(adInfo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UninstalledAdInfo> CREATOR = new Creator<UninstalledAdInfo>() {
        @Override
        public UninstalledAdInfo createFromParcel(Parcel in) {
            // AdInfo's class loader lets readParcelable find AdInfo.CREATOR; with no Parcel
            // constructor in this class, CREATOR does the whole read.
            return new UninstalledAdInfo(in.<AdInfo>readParcelable(AdInfo.class.getClassLoader()));
        }

        @Override
        public UninstalledAdInfo[] newArray(int size) {
            return new UninstalledAdInfo[size];
        }
    };
}
