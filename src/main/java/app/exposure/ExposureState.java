/*
 * Holds one ad's exposure bookkeeping: three maps from URL to how many more times it may be
 * reported, plus the visibility and timing rules from h0_2 and the start times they are measured
 * from. ExposureViewTracker reads the rule flags and thresholds, sets start times through the mark
 * methods and calls the report methods as the view becomes visible or meets the rules.
 * ExposureRecord calls reportClicksWithSupplement. Every send goes through the shared
 * ExposureReporter, and each report of a URL uses up one of its count. Parcelling keeps the rules,
 * lists and remaining counts but not the start times or the supplement flag.
 */
package app.exposure;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tapsdk.tapad.model.entities.c_2;
import com.tapsdk.tapad.model.entities.f0_2;
import com.tapsdk.tapad.model.entities.h0_2;
import com.tapsdk.tapad.model.entities.x_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import config.RemoteConfig;

/**
 * 曝光状态机：维护"待上报"状态并在条件满足时触发上报
 */
public class ExposureState implements Parcelable {

    // 开关
    public final boolean viewMonitorEnabled;

    // URL 计数（使用 count 控制上报次数）
    final ConcurrentHashMap<String, Integer> viewUrlCounts = new ConcurrentHashMap<>();
    /**
     * In each map the value is the number of reports left for its URL; Integer.MAX_VALUE marks a
     * URL with no practical limit.
     */
    final ConcurrentHashMap<String, Integer> clickUrlCounts = new ConcurrentHashMap<>();
    final ConcurrentHashMap<String, Integer> impressionUrlCounts = new ConcurrentHashMap<>();

    // 上下文信息
    final List<String> trackUrls = new ArrayList<>();
    final List<c_2> eventList = new ArrayList<>();
    /**
     * Hosts whose URLs get an unlimited count and, in the supplementary click report, the
     * is_click_supplement parameter.
     */
    final List<String> clickHosts = new ArrayList<>();

    // 规则（启用标记 + 阈值）
    boolean screenAreaCheck = false;
    boolean adAreaCheck = false;
    boolean adWidthCheck = false;
    boolean imageCheck = false;
    boolean adDisplayCheck = false;
    boolean videoCheck = false;

    /**
     * A threshold only matters when its matching flag above is set; units are percent, pixels and
     * milliseconds.
     */
    int screenAreaMinPercent = 0;
    int adAreaMinPercent = 0;
    int adWidthMinPixel = 0;
    int imageDisplayMillis = 0;
    int adDisplayMillis = 0;
    int videoPlayMillis = 0;

    // 计时锚点（系统时钟，非 nanoTime）
    long adDisplayStartMs = 0;
    /**
     * Like adDisplayStartMs, 0 means not started; the mark methods set a value only while it is 0.
     */
    long imageStartMs = 0;
    long videoStartMs = 0;

    // 是否上报监测链接
    boolean reportable = false;

    // 点击补充已执行标记
    boolean clickSupplementSent = false;

    /**
     * @param rules                       规则
     * @param impressionUrls              触达监测链接
     * @param clickUrls                   点击监测链接
     * @param viewUrls                    视图曝光监测链接
     * @param trackUrls                   监测链接
     * @param adInfo                      广告
     * @param clickHosts                  不限上报次数的域名
     * @param events                      要执行的监测事件
     * @param reportToMonitorUrlCallback  是否上报监测链接
     */
    public ExposureState(h0_2 rules,
                         List<String> impressionUrls,
                         List<String> clickUrls,
                         List<String> viewUrls,
                         List<String> trackUrls,
                         f0_2 adInfo,
                         List<String> clickHosts,
                         List<c_2> events,
                         boolean reportToMonitorUrlCallback) {
        // True when the remote flag reads 1, with 1 passed as the default; it is read again on
        // unparcel rather than stored, so it follows the current config.
        this.viewMonitorEnabled = RemoteConfig.getInstance().get("event_flag_is_new_view_monitor", Integer.class, 1) == 1;

        // Each group takes its own count from adInfo. The groups cross over: impression URLs feed
        // reportExposure, click URLs feed reportViewExposure and view URLs feed the click reports.
        fillUrlCounts(this.impressionUrlCounts, impressionUrls, clickHosts, adInfo.L());
        fillUrlCounts(this.clickUrlCounts, clickUrls, clickHosts, adInfo.G());
        fillUrlCounts(this.viewUrlCounts, viewUrls, clickHosts, adInfo.K());

        applyRules(rules);

        this.eventList.addAll(events);
        this.trackUrls.addAll(trackUrls);
        this.reportable = reportToMonitorUrlCallback;
        this.clickHosts.addAll(clickHosts);
    }

    // count 为 0 或域名在 clickHosts 中时不限上报次数
    private void fillUrlCounts(Map<String, Integer> counts, List<String> urls, List<String> clickHosts, int count) {
        // Example: a count of 2 lets a URL be reported twice; a count of 0 becomes
        // Integer.MAX_VALUE, and so does any URL whose host is in clickHosts. A URL listed twice
        // keeps one entry.
        if (count == 0) {
            count = Integer.MAX_VALUE;
        }
        for (String url : urls) {
            counts.put(url, clickHosts.contains(Uri.parse(url).getHost()) ? Integer.MAX_VALUE : count);
        }
    }

    private void applyRules(h0_2 rules) {
        // Only rules listed in N() turn their check on and copy a threshold; the rest stay off
        // with threshold 0.
        for (x_2 rule : rules.N()) {
            switch (rule) {
                case SCREEN_AREA_PERCENT:
                    screenAreaCheck = true;
                    screenAreaMinPercent = rules.M();
                    break;
                case AD_AREA_PERCENT:
                    adAreaCheck = true;
                    adAreaMinPercent = rules.H();
                    break;
                case AD_WIDTH_PIXEL:
                    adWidthCheck = true;
                    adWidthMinPixel = rules.J();
                    break;
                case IMAGE_DISPLAY_MILLISECONDS:
                    imageCheck = true;
                    imageDisplayMillis = rules.O();
                    break;
                case AD_DISPLAY_MILLISECONDS:
                    adDisplayCheck = true;
                    adDisplayMillis = rules.P();
                    break;
                case VIDEO_PLAY_MILLISECONDS:
                    videoCheck = true;
                    videoPlayMillis = rules.G();
                    break;
            }
        }
    }

    private void reportCounts(Map<String, Integer> counts, Map<String, String> extraParams) {
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            // Skips empty URLs and used-up counts, otherwise reports once and decrements. Example:
            // a count of 1 sends once and drops to 0, so later calls skip it. A put on an existing
            // key isn't a structural change, so the loop goes on.
            if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() > 0) {
                ExposureReporter.getInstance().reportUrl(entry.getKey(), extraParams, eventList);
                counts.put(entry.getKey(), entry.getValue() - 1);
            }
        }
    }

    /**
     * 上报监测链接
     */
    void report(Map<String, String> extraParams) {
        // The tracker calls this for each unmet rule with one parameter naming the measured value;
        // it does nothing unless the constructor's reportToMonitorUrlCallback was true.
        if (reportable) ExposureReporter.getInstance().reportUrls(trackUrls, extraParams);
    }

    /**
     * 记录广告展示开始时间，已记录时不再覆盖
     */
    boolean markAdDisplayStart() {
        // Returns true only on the first call after construction or resetTimers while the rule is
        // on, so callers start their wait once.
        if (adDisplayCheck && adDisplayStartMs == 0) {
            adDisplayStartMs = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * 上报有效曝光事件
     */
    public void reportExposure(Map<String, String> extraParams) {
        // Decrements impression counts, so repeated calls stop once each URL's count is used up.
        reportCounts(impressionUrlCounts, extraParams);
    }

    /**
     * 设置图片展示事件
     */
    boolean markImageStart() {
        if (imageCheck && imageStartMs == 0) {
            imageStartMs = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * 设置视频播放事件
     */
    boolean markVideoStart() {
        if (videoCheck && videoStartMs == 0) {
            videoStartMs = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    void resetTimers() {
        // Zeroing puts every timed rule back to not started, so the next mark call records a fresh
        // start.
        adDisplayStartMs = 0;
        imageStartMs = 0;
        videoStartMs = 0;
    }

    /**
     * 上报视图曝光事件
     */
    void reportViewExposure() {
        // Reports the click URL group without extra parameters.
        reportCounts(clickUrlCounts, null);
    }

    /**
     * 带补充参数的点击上报，只执行一次。
     * - 对 clickHosts 中域名的链接添加 is_click_supplement=1
     * - 其余链接不带额外参数
     */
    void reportClicksWithSupplement() {
        // The flag is set before any report, and reportAllClicks sets it as well, so this runs at
        // most once per instance.
        if (clickSupplementSent) return;
        clickSupplementSent = true;

        Map<String, String> onlyClickExtraParams = new HashMap<>();
        onlyClickExtraParams.put("is_click_supplement", "1");

        Map<String, Integer> viewUrlCountsInClickHosts = new HashMap<>();
        Map<String, Integer> viewUrlCountsNotInClickHosts = new HashMap<>();
        // Splits by host into two new maps so the two halves can be reported with different
        // parameters.
        for (Map.Entry<String, Integer> entry : viewUrlCounts.entrySet()) {
            Uri uri = Uri.parse(entry.getKey());
            if (clickHosts.contains(uri.getHost())) {
                viewUrlCountsInClickHosts.put(entry.getKey(), entry.getValue());
            } else {
                viewUrlCountsNotInClickHosts.put(entry.getKey(), entry.getValue());
            }
        }

        reportCounts(viewUrlCountsInClickHosts, onlyClickExtraParams);
        reportCounts(viewUrlCountsNotInClickHosts, null);
    }

    /**
     * 全部上报（已有效曝光时的点击）
     */
    void reportAllClicks() {
        // Setting the flag first stops a later supplementary report from sending the view URLs
        // again.
        clickSupplementSent = true;
        reportCounts(viewUrlCounts, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor field by field: six flags, six thresholds,
        // events, track URLs, reportable, click hosts, then the view, click and impression maps,
        // each as a size followed by key and count pairs.
        dest.writeByte((byte) (screenAreaCheck ? 1 : 0));
        dest.writeByte((byte) (adAreaCheck ? 1 : 0));
        dest.writeByte((byte) (adWidthCheck ? 1 : 0));
        dest.writeByte((byte) (imageCheck ? 1 : 0));
        dest.writeByte((byte) (adDisplayCheck ? 1 : 0));
        dest.writeByte((byte) (videoCheck ? 1 : 0));
        dest.writeInt(screenAreaMinPercent);
        dest.writeInt(adAreaMinPercent);
        dest.writeInt(adWidthMinPixel);
        dest.writeInt(imageDisplayMillis);
        dest.writeInt(adDisplayMillis);
        dest.writeInt(videoPlayMillis);
        dest.writeTypedList(eventList);
        dest.writeStringList(trackUrls);
        dest.writeByte((byte) (reportable ? 1 : 0));
        dest.writeStringList(clickHosts);
        dest.writeInt(viewUrlCounts.size());
        for (Map.Entry<String, Integer> entry : viewUrlCounts.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeInt(entry.getValue());
        }
        dest.writeInt(clickUrlCounts.size());
        for (Map.Entry<String, Integer> entry : clickUrlCounts.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeInt(entry.getValue());
        }
        dest.writeInt(impressionUrlCounts.size());
        for (Map.Entry<String, Integer> entry : impressionUrlCounts.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeInt(entry.getValue());
        }
    }

    public static final Creator<ExposureState> CREATOR = new Creator<ExposureState>() {
        @Override
        public ExposureState createFromParcel(Parcel in) {
            return new ExposureState(in);
        }

        @Override
        public ExposureState[] newArray(int size) {
            return new ExposureState[size];
        }
    };

    protected ExposureState(Parcel in) {
        // Start times and clickSupplementSent aren't read, so a restored object starts with no
        // timers and its supplementary click report not yet sent.
        this.viewMonitorEnabled = RemoteConfig.getInstance().get("event_flag_is_new_view_monitor", Integer.class, 1) == 1;

        this.screenAreaCheck = in.readByte() != 0;
        this.adAreaCheck = in.readByte() != 0;
        this.adWidthCheck = in.readByte() != 0;
        this.imageCheck = in.readByte() != 0;
        this.adDisplayCheck = in.readByte() != 0;
        this.videoCheck = in.readByte() != 0;

        this.screenAreaMinPercent = in.readInt();
        this.adAreaMinPercent = in.readInt();
        this.adWidthMinPixel = in.readInt();
        this.imageDisplayMillis = in.readInt();
        this.adDisplayMillis = in.readInt();
        this.videoPlayMillis = in.readInt();

        in.readTypedList(this.eventList, c_2.CREATOR);
        in.readStringList(this.trackUrls);
        this.reportable = in.readByte() != 0;
        in.readStringList(this.clickHosts);

        // Each size comes first so its loop knows how many pairs to read; the three maps must be
        // read in the written order.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            int count = in.readInt();
            viewUrlCounts.put(key, count);
        }

        size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            int count = in.readInt();
            clickUrlCounts.put(key, count);
        }

        size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            int count = in.readInt();
            impressionUrlCounts.put(key, count);
        }
    }
}
