/*
 * Supplies the app-wide Rx scheduler for Android's main thread. The holder class creates the
 * Handler-backed scheduler lazily, and RxAndroidPlugins hooks may replace it at initialisation and
 * again on each getMainScheduler call.
 */
package app.scheduler;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.android.plugins.RxAndroidPlugins;

import java.util.concurrent.Callable;

import io.reactivex.Scheduler;

public final class MainScheduler {

    private static final Scheduler mainScheduler = RxAndroidPlugins.initMainThreadScheduler(new Callable<Scheduler>() {
        @Override
        public Scheduler call() {
            return MainScheduler.MainSchedulerHolder.instance;
        }
    });

    public static Scheduler getMainScheduler() {
        return RxAndroidPlugins.onMainThreadScheduler(mainScheduler);
    }

    private static final class MainSchedulerHolder {
        static final Scheduler instance = new HandlerScheduler(new Handler(Looper.getMainLooper()));
    }
}
