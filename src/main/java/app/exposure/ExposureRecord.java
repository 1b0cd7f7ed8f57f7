/*
 * Bundles an ExposureState with the ExposureBatch to send, and parcels both so they travel
 * together. report first fires the state's one-time supplementary click reports when the new view
 * monitor is on, then sends the batch.
 */
package app.exposure;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * 曝光记录：状态机 + 待上报批次的配对
 */
public class ExposureRecord implements Parcelable {

    public ExposureState state;
    public ExposureBatch batch;

    /**
     * Reads state then batch, matching writeToParcel; each is rebuilt through its own CREATOR
     * using its class loader.
     */
    protected ExposureRecord(Parcel in) {
        state = in.readParcelable(ExposureState.class.getClassLoader());
        batch = in.readParcelable(ExposureBatch.class.getClassLoader());
    }

    public ExposureRecord(ExposureState state, ExposureBatch batch) {
        this.state = state;
        this.batch = batch;
    }

    public void report(int onlyMonitorUrl, Map<String, String> extraParams) {
        // The guard inside reportClicksWithSupplement keeps repeated reports from resending those
        // clicks.
        if (state.viewMonitorEnabled) {
            state.reportClicksWithSupplement();
        }
        batch.report(onlyMonitorUrl, extraParams);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(state, flags);
        dest.writeParcelable(batch, flags);
    }

    public static final Creator<ExposureRecord> CREATOR = new Creator<ExposureRecord>() {
        @Override
        public ExposureRecord createFromParcel(Parcel in) {
            return new ExposureRecord(in);
        }

        @Override
        public ExposureRecord[] newArray(int size) {
            return new ExposureRecord[size];
        }
    };

}
