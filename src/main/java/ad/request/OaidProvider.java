/*
 * Obtains the device OAID and caches it both in memory and under the key sp_oaid in the OaidModel
 * store. getOaid answers from memory, then from the store. Failing both, it schedules a background
 * lookup and returns an empty string at once, so the value reaches callers only on a later call.
 * resolveOaid first tries a helper class found by reflection, then OaidExtensionHelper, and stores
 * any non-empty result. init prepares OaidExtensionHelper and runs one lookup, and saveOaid lets
 * callers supply the value directly.
 */
package ad.request;

import android.content.Context;
import android.text.TextUtils;

import app.scheduler.MainScheduler;

import com.tapsdk.tapad.ContextHolder;
import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import io.reactivex.functions.Function;
import io.reactivex.functions.Consumer;
import io.reactivex.disposables.Disposable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;
import storage.KvStore;
import util.OaidExtensionHelper;

public class OaidProvider {

    private final Scheduler scheduler = Schedulers.io();

    private volatile String cachedOaid;
    private volatile Disposable oaidTask = null;
    private volatile Disposable initTask = null;
    /**
     * Counts the background lookups started by getOaid. It is checked against 5, so at most five
     * lookups are started.
     */
    private volatile int tryTimes = 0;

    /**
     * When set, getOaid schedules no lookup, and resolveOaid passes the flag on to
     * OaidExtensionHelper.
     */
    private static volatile boolean forceRefresh;

    /**
     * Any Throwable from resolveOaid is delivered to onError instead of being thrown on the
     * scheduler thread.
     */
    private Observable<String> fetchOaidObservable(KvStore model) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                try {
                    String result = resolveOaid(model);
                    emitter.onNext(result);
                    emitter.onComplete();
                } catch (Throwable t) {
                    emitter.onError(t);
                }
            }
        });
    }

    public static void setForceRefresh(boolean forceRefresh) {
        OaidProvider.forceRefresh = forceRefresh;
    }

    /**
     * Errors as well as exceptions from either source are caught. If logging the reflection
     * failure itself throws, the method returns early without trying OaidExtensionHelper.
     */
    private String resolveOaid(KvStore model) {
        String oaid = "";
        try {
            oaid = reflectOaid();
        } catch (Exception | Error e) {
            try {
                TapADLogger.e(e.toString());
            } catch (Exception | Error ex) {
                return oaid;
            }
        }
        try {
            if (TextUtils.isEmpty(oaid)) {
                TapADLogger.d("Get oaid by OaidExtentionHelper");
                oaid = OaidExtensionHelper.getOaid(ContextHolder.context, forceRefresh);
            }
            if(!TextUtils.isEmpty(oaid)) {
                cachedOaid = oaid;
                if (model != null) {
                    model.put("sp_oaid", oaid);
                }
            }
        } catch (Exception | Error ex) {
        }
        return oaid;
    }

    private OaidProvider() {

    }

    public static OaidProvider getInstance() {
        return OaidProvider.InstanceHolder.instance;
    }

    static class InstanceHolder {
        public static OaidProvider instance = new OaidProvider();
    }

    /**
     * Returns an empty string when the class or method is missing or the call fails. The method is
     * invoked as a static method with the application context.
     */
    private String reflectOaid() {
        String result = "";
        try {
            //反射Oaid
            Class oaidHelperClz = Class.forName("com.tds.tapdb.internal.OaidHelper");
            Method getOaid = oaidHelperClz.getDeclaredMethod("getOAID", Context.class);
            getOaid.setAccessible(true);
            result = (String) getOaid.invoke(null, ContextHolder.context);
        } catch (Exception e) {
            TapADLogger.e(e.getMessage());
        }
        return result;
    }

    /**
     * The synchronized keyword keeps concurrent callers from scheduling two lookups. The lookup's
     * result is seen only through cachedOaid.
     */
    public synchronized String getOaid() {
        TapADLogger.d("Get oaid from memory begin");
        if (cachedOaid != null && cachedOaid.length() > 0) {
            TapADLogger.d("Get oaid from memory success: (cachedOaId " + cachedOaid + ")");
            return cachedOaid;
        }

        if (!KvStore.isInitialized()) {
            KvStore.init(ContextHolder.context);
        }

        final KvStore model;
        model = KvStore.open("OaidModel");

        TapADLogger.d("Get oaid from sp begin");
        if (model != null) {

            TapADLogger.d("oaidSp not null");

            String savedOaid = model.get("sp_oaid", "");
            if (savedOaid != null && savedOaid.length() > 0) {

                cachedOaid = savedOaid;

                TapADLogger.d("Get oaid from sp success: (cachedOaId " + cachedOaid + ")");

                return cachedOaid;
            }
        }

        // No lookup is scheduled here, and cachedOaid may still be null rather than empty.
        if (forceRefresh) {
            return cachedOaid;
        }

        // 重复调用
        if (oaidTask != null && !oaidTask.isDisposed()) {
            TapADLogger.d("OAID SDK Task is executing...");
            return "";
        }

        TapADLogger.w("====== OAID SDK Task start... ======, tryTimes:" + tryTimes);
        // 因为是调用一个第三方sdk来获取，缺乏精细的错误检测，
        // 获取oaid失败的时候重试5次，每次递增时间为1.5s
        if (tryTimes < 5) {
            Observable<Boolean> signalOaid = Observable.just(true);
            // 不是第一次延迟，否则第一次读取oaid的时候没有延迟，直接启动
            if (tryTimes > 0) {
                // The delay grows by 1500 ms per retry: tryTimes 1 waits 1000 ms, 2 waits 2500, 3
                // waits 4000 and 4 waits 5500.
                long delayTimes = (tryTimes - 1) * 1500 + 1000;
                TapADLogger.d("delayTime:" + delayTimes);
                signalOaid = signalOaid.delay(delayTimes, TimeUnit.MILLISECONDS);
            }

            oaidTask = signalOaid
                    .flatMap(new Function<Boolean, ObservableSource<String>>() {
                        @Override
                        public ObservableSource<String> apply(Boolean startOaid) {
                            // Rechecks the cache when the task runs, since saveOaid or init may
                            // have filled it during the delay.
                            if (cachedOaid != null && cachedOaid.length() > 0) {
                                return Observable.just(cachedOaid);
                            } else {
                                return fetchOaidObservable(model);
                            }
                        }
                    })
                    .subscribeOn(scheduler)
                    .observeOn(MainScheduler.getMainScheduler())
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String oaid) {
                            if (cachedOaid != null && cachedOaid.length() != 0) {
                                TapADLogger.d("====== OAID SDK Task end... ======:" + cachedOaid);
                            } else {
                                TapADLogger.d("====== OAID SDK Task end... ====== get empty result");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            TapADLogger.d("====== OAID SDK Task fail ====== " + throwable);
                        }
                    });
            // Counted when a lookup is scheduled, so a successful lookup still uses up an attempt.
            tryTimes++;
        }

        return "";
    }

    public void saveOaid(String oaid) {
        // Null or empty values are ignored so they never overwrite a known OAID.
        if (oaid == null || oaid.length() <= 0) {
            return;
        }
        cachedOaid = oaid;

        if (!KvStore.isInitialized()) {
            KvStore.init(ContextHolder.context);
        }

        KvStore model;
        model = KvStore.open("OaidModel");
        if (model != null) {
            model.put("sp_oaid", oaid);
        }
    }

    public void init() {
        // A running init is not restarted. After it completes or fails, RxJava marks it disposed
        // and a new call runs it again.
        if (initTask != null && !initTask.isDisposed()) {
            TapADLogger.w("Duplicate call init is unnecessary");
            return;
        }

        if (!KvStore.isInitialized()) {
            KvStore.init(ContextHolder.context);
        }

        final KvStore model;
        model = KvStore.open("OaidModel");

        initTask = Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                try {
                    // The helper is initialised before the lookup, which is why the lookup sits in
                    // the flatMap. A failure here skips the lookup, and both outcomes are dropped
                    // by the empty consumers.
                    OaidExtensionHelper.init(ContextHolder.context);

                    emitter.onNext(true);
                    emitter.onComplete();
                } catch (Throwable t) {
                    emitter.onError(t);
                }
            }
        }).flatMap(new Function<Boolean, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(Boolean startInit) {
                return fetchOaidObservable(model);
            }
        }).subscribeOn(scheduler)
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String oaid) {

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {

                    }
                });

    }
}
