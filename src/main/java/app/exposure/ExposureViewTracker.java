/*
 * Decides whether one view is on screen and whether it meets its ExposureState rules, and reports
 * through that state. Layout, scroll and timer callbacks only request a check through
 * scheduleCheck; an Rx stream throttles those requests and runs each check on the main scheduler,
 * first checkVisible for plain visibility, then reportIfValid for the rules. Tracking runs only
 * while a state with the new view monitor is bound and the view is attached; detach, release or a
 * failed check stop it and reset the timers. Reports fire on the change from not met to met, kept
 * by originExposed and validExposure.
 */
package app.exposure;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.scheduler.MainScheduler;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import util.ScreenUtils;

/**
 * 曝光检测器：监听 View 可见性并驱动 ExposureState 的状态转换
 */
public class ExposureViewTracker implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener, View.OnAttachStateChangeListener {

    /**
     * Weak, so the tracker doesn't keep the view alive; every step returns early once it is
     * cleared.
     */
    private final WeakReference<View> viewRef;
    /**
     * Set on an io thread when the stream subscribes and read from the main and timer threads,
     * hence volatile.
     */
    private volatile ObservableEmitter<Boolean> emitter;
    /**
     * Non-null exactly while tracking runs; startTracking and stopTracking, both synchronized, are
     * its only writers.
     */
    private Disposable disposable = null;
    private ExposureState state;

    /**
     * Results of the last check; checkVisible and reportIfValid read them before they are updated,
     * so their reports fire only when a check follows one that failed.
     */
    boolean originExposed = false;
    boolean validExposure = false;

    private boolean attached = false;
    /**
     * shown is updated in onGlobalLayout, so checks fail until a layout has been seen.
     */
    private boolean shown = false;

    /**
     * Visible area and width from the last checkVisible, after overlapping later siblings are
     * subtracted; reportIfValid compares them with the thresholds.
     */
    private int visibleArea = 0;
    private int visibleWidth = 0;

    // 上次记录的位置，用于判断是否发生偏移
    float lastX = -5000, lastY = -5000;

    /**
     * The state is still null here, so startTracking returns at once and tracking begins with
     * bindState. A null view leaves the tracker inert.
     */
    public ExposureViewTracker(View view) {
        viewRef = new WeakReference<>(view);
        if (view == null) return;
        view.addOnAttachStateChangeListener(this);
        this.attached = view.isAttachedToWindow();
        startTracking();
    }

    /**
     * 检测 View 是否可见，并计算可见面积与宽度
     */
    private boolean checkVisible(Rect globalVisibleRect) {
        if (!attached || !shown) return false;

        View appView = viewRef.get();
        if (appView == null) return false;

        if (!appView.getGlobalVisibleRect(globalVisibleRect)) return false;

        // When the screen size is known, intersect also clips globalVisibleRect to the screen, so
        // the area below counts only the on-screen part.
        Rect screenRect = new Rect();
        // 可见区域须与屏幕区域相交
        if (ScreenUtils.fillScreenRect(appView.getContext(), screenRect) && !globalVisibleRect.intersect(screenRect)) {
            // 与屏幕无交集
            return false;
        }

        visibleArea = globalVisibleRect.width() * globalVisibleRect.height();
        visibleWidth = globalVisibleRect.width();

        // 减去排在当前视图之后、层级不低于它的可见兄弟视图所遮挡的面积和宽度
        // 往父向遍历，父之间的迭代中，子的排序相当重要，判断逻辑依赖于此

        View child = appView;
        ViewParent parent = appView.getParent();

        while (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            // 找到当前视图
            boolean found = false;
            // Example: a 1000x500 visible rect gives area 500000; a later visible sibling at equal
            // or higher Z overlapping a 1000x100 strip leaves area 400000 and width 0.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View sibling = viewGroup.getChildAt(i);

                if (sibling == child) {
                    // 如果找到自己，则标记
                    found = true;
                } else if (found
                        && sibling.getZ() >= child.getZ()
                        && sibling.getVisibility() == View.VISIBLE) {

                    Rect currentVisibleRect = new Rect();

                    sibling.getGlobalVisibleRect(currentVisibleRect);
                    if (currentVisibleRect.intersect(globalVisibleRect)) {
                        visibleArea -= currentVisibleRect.width() * currentVisibleRect.height();
                        visibleWidth -= currentVisibleRect.width();

                    }
                }
            }

            child = viewGroup;
            parent = viewGroup.getParent();
        }


        // Sends the click URL group only on the change to visible, since originExposed still holds
        // the previous check's result.
        if (!originExposed) {
            TapADLogger.i("exposure v2: origin exposure");
            state.reportViewExposure();
        }

        return true;
    }

    /**
     * 检查有效曝光条件是否满足，不满足时上报未满足的条件
     */
    private boolean reportIfValid(Rect globalVisibleRect) {
        View appView = viewRef.get();
        if (appView == null) return false;

        long now = System.currentTimeMillis();
        Map<String, String> reportExtraParams = new HashMap<>();
        //屏幕区域占比
        if (state.screenAreaCheck) {
            int screenArea = ScreenUtils.getScreenArea(appView.getContext());
            // Integer percent; a zero area counts as 100. Example: 400000 visible pixels on a
            // 1080x2400 screen gives 40000000 / 2592000 = 15, which fails a minimum of 20 and
            // reports screen_area_percent=15.
            int visibleScreenPercentage = screenArea == 0 ? 100 : visibleArea * 100 / screenArea;
            if (visibleScreenPercentage < state.screenAreaMinPercent) {
                reportExtraParams.put("screen_area_percent", String.valueOf(visibleScreenPercentage));
                state.report(reportExtraParams);
                return false;
            }
        }
        //广告区域占比
        if (state.adAreaCheck) {
            int adArea = appView.getWidth() * appView.getHeight();
            int visibleAreaPercentage = adArea == 0 ? 100 : visibleArea * 100 / adArea;
            if (visibleAreaPercentage < state.adAreaMinPercent) {
                reportExtraParams.put("ad_area_percent", String.valueOf(visibleAreaPercentage));
                state.report(reportExtraParams);
                return false;
            }
        }
        //广告展示像素宽度
        if (state.adWidthCheck && visibleWidth < state.adWidthMinPixel) {
            reportExtraParams.put("ad_width_pixel", String.valueOf(visibleWidth));
            state.report(reportExtraParams);
            return false;
        }
        //图片展示时长
        if (state.imageCheck) {
            long imageDisplayMs = now - state.imageStartMs;
            // A start time of 0 means the image hasn't been shown, reported as -1. Example: shown
            // 300 ms ago under a 1000 ms rule reports 300 and fails.
            if (state.imageStartMs == 0 || imageDisplayMs < state.imageDisplayMillis) {
                reportExtraParams.put("image_display_milliseconds", String.valueOf(state.imageStartMs == 0 ? -1 : (imageDisplayMs)));
                state.report(reportExtraParams);
                return false;
            }
        }
        //视频播放时长
        if (state.videoCheck) {
            long videoPlayMs = now - state.videoStartMs;
            if (state.videoStartMs == 0 || videoPlayMs < state.videoPlayMillis) {
                reportExtraParams.put("video_play_milliseconds", String.valueOf(state.videoStartMs == 0 ? -1 : videoPlayMs));
                state.report(reportExtraParams);
                return false;
            }
        }
        // 广告可见时长
        if (state.adDisplayCheck) {
            // No zero test is needed here: the subscriber calls markAdDisplayStart just before
            // this method, so the start is set whenever this rule is on.
            long adDisplayMs = now - state.adDisplayStartMs;
            // When the time is too short, a recheck is queued after the full required time, not
            // the remainder, and each failing check queues another; rechecks after stopTracking
            // are dropped by scheduleCheck.
            if (adDisplayMs < state.adDisplayMillis) {
                // 设置延迟检查
                Observable.just("ad display time")
                        .delay(state.adDisplayMillis, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .subscribe(value -> scheduleCheck(), thr -> {
                        });

                // 广告可见时长
                reportExtraParams.put("ad_display_milliseconds", String.valueOf(adDisplayMs));
                state.report(reportExtraParams);

                return false;
            }
        }

        // Rules are checked in the order above and only the first unmet one is reported; the view
        // URL group is sent only on the change to valid.
        if (!validExposure) {
            // 满足时长曝光
            TapADLogger.i("exposure v2: valid exposure");
            state.reportAllClicks();
        }

        return true;
    }

    /**
     * 判断 View 是否发生了位置偏移，偏移时记录新位置
     */
    private boolean hasMoved() {
        View appView = viewRef.get();
        if (appView == null) return false;
        // The position on screen, so that scrolling a parent moves it too.
        int[] location = new int[2];
        appView.getLocationOnScreen(location);
        float curX = location[0];
        float curY = location[1];
        // No move means both axes changed by less than 30 px. The stored position changes only on
        // a move, so slow drift adds up: from (0,100), y=125 is no move, then y=131 is.
        if (Math.abs(curX - lastX) < 30 && Math.abs(curY - lastY) < 30) return false;
        lastX = curX;
        lastY = curY;
        return true;
    }

    /**
     * 通过 emitter.onNext 触发可见性检查
     */
    private void scheduleCheck() {
        // Emits are dropped while no stream is running. The field is read once, as stopTracking
        // may clear it meanwhile.
        ObservableEmitter<Boolean> current = emitter;
        if (current != null && !current.isDisposed()) {
            current.onNext(true);
        }
    }

    private synchronized void startTracking() {
        // Preconditions: a state with the new view monitor, no running stream and an attached
        // view; bindState and the attach callback call this again later.
        if (state == null || !state.viewMonitorEnabled) return;
        if (disposable != null) return;
        if (!attached) return;
        View appView = this.viewRef.get();
        if (appView == null) return;

        appView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        appView.getViewTreeObserver().addOnScrollChangedListener(this);

        // Checks are throttled to 400 ms, so bursts of layout and scroll events collapse, and run on
        // the main thread, which owns the view hierarchy. The first check runs once the stream has
        // subscribed, so a layout seen before that is not lost.
        disposable = Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) {
                        ExposureViewTracker.this.emitter = emitter;
                        emitter.onNext(true);
                    }
                })
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .throttle(400, TimeUnit.MILLISECONDS)
                .observeOn(MainScheduler.getMainScheduler())
                .subscribe(value -> {

                    // 可见区
                    Rect globalVisibleRect = new Rect();
                    originExposed = checkVisible(globalVisibleRect);
                    if (!originExposed) {
                        validExposure = false;
                        return;
                    }
                    // Must run before reportIfValid, whose display-time rule relies on the start
                    // being set.
                    state.markAdDisplayStart();
                    validExposure = reportIfValid(globalVisibleRect);

                }, thr -> {
                    // A failed check ends the stream; the next bind or attach starts it again.
                    stopTracking();
                });
    }

    /**
     * 视频开始播放时调用
     */
    public void trackVideoPlay() {
        // markVideoStart returns true only once per timer reset, so repeated calls don't queue
        // more timers.
        if (state == null || !state.viewMonitorEnabled || !state.markVideoStart()) return;
        if (state.videoPlayMillis == 0) {
            // 0 的情况下立即检查曝光是否满足
            scheduleCheck();
        }
        // The delayed recheck lets reportIfValid see the full play time; this timer isn't tied to
        // the stream, and its emit is dropped if tracking has stopped.
        Observable.just("video play time").delay(state.videoPlayMillis, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(value -> {
                    scheduleCheck();
                }, thr -> {
                });
    }

    public void bindState(ExposureState newState) {
        this.state = newState;
        // If a stream already runs, startTracking returns early and later checks read the new
        // state from the field.
        if (this.state == null) return;
        startTracking();
    }

    /**
     * 图片开始展示时调用
     */
    public void trackImageShow() {
        if (state == null || !state.viewMonitorEnabled || !state.markImageStart()) return;
        if (state.imageDisplayMillis == 0) {
            // 0 的情况下立即检查曝光是否满足
            scheduleCheck();
        }
        Observable.just("image show time").delay(state.imageDisplayMillis, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(value -> {
                    scheduleCheck();
                }, thr -> {
                });
    }

    /**
     * 移除 attach 监听并停止追踪
     */
    public void release() {
        View appView = this.viewRef.get();
        // Without the attach listener, a later attach no longer restarts tracking.
        if (appView != null) appView.removeOnAttachStateChangeListener(this);
        stopTracking();
    }

    /**
     * 停止追踪并取消订阅，通常在 View detach 时调用
     */
    public synchronized void stopTracking() {
        View appView = this.viewRef.get();
        if (appView != null) {
            appView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            appView.getViewTreeObserver().removeOnScrollChangedListener(this);
        }
        if (disposable != null) {
            // 取消前将 emitter 置 null
            this.emitter = null;
            disposable.dispose();
            disposable = null;
        }
        // After re-attach, the position counts as new, and the display, image and video times must
        // be met again.
        lastX = -5000;
        lastY = -5000;
        if (state != null) {
            // resetTimers also lets the mark methods return true again, so later video and image
            // calls start fresh timers.
            state.resetTimers();
        }
    }

    @Override
    public void onGlobalLayout() {
        // A check runs after a move of 30 pixels or more, or when the view is shown or hidden.
        View appView = viewRef.get();
        if (appView == null) return;
        boolean nowShown = appView.isShown();
        // hasMoved is evaluated on every call, before the shown test, so a move is recorded even
        // when visibility changed too.
        if (!hasMoved() && nowShown == shown) return;
        shown = nowShown;
        scheduleCheck();
    }

    @Override
    public void onScrollChanged() {
        if (!hasMoved()) return;
        scheduleCheck();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        attached = true;
        startTracking();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        attached = false;
        stopTracking();
    }
}
