/*
 * Parcelable pair of monitor URLs and c_2 events. report resolves the URLs through UrlUtils with
 * the onlyMonitorUrl flag, then passes them, the extra parameters and the events to the shared
 * ExposureReporter.
 */
package app.exposure;

import android.os.Parcel;
import android.os.Parcelable;

import com.tapsdk.tapad.model.entities.c_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import util.UrlUtils;

/**
 * 曝光批次：一组要上报的 URL 及其关联的监测事件
 */
public class ExposureBatch implements Parcelable {
    final List<String> urls = new ArrayList<>();
    final List<c_2> events = new ArrayList<>();

    /**
     * Copies the lists, so later changes by the caller don't reach the batch.
     */
    public ExposureBatch(List<String> urls, List<c_2> events) {
        this.urls.addAll(urls);
        this.events.addAll(events);
    }

    /**
     * Reads in the order writeToParcel writes, URLs then events; changing one side breaks the
     * other.
     */
    protected ExposureBatch(Parcel in) {
        in.readStringList(urls);
        in.readTypedList(events, c_2.CREATOR);
    }

    void report(int onlyMonitorUrl, Map<String, String> extraParams) {
        List<String> resolvedUrls = UrlUtils.resolveUrls(urls, onlyMonitorUrl);
        ExposureReporter.getInstance().reportBatch(resolvedUrls, extraParams, events);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(urls);
        dest.writeTypedList(events);
    }

    public static final Creator<ExposureBatch> CREATOR = new Creator<ExposureBatch>() {
        @Override
        public ExposureBatch createFromParcel(Parcel in) {
            return new ExposureBatch(in);
        }

        @Override
        public ExposureBatch[] newArray(int size) {
            return new ExposureBatch[size];
        }
    };
}
