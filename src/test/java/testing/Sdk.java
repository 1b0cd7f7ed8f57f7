/*
 * Test harness: start begins the stub server first so its URL exists, resets process-wide state,
 * then inits the SDK against that URL. resetProcess swaps fresh instances into each singleton's
 * holder by reflection and clears static flags, the stubs' values and counters, the profile and
 * the user id. await, idleUntil and idleFor poll by running Robolectric's main looper between
 * short sleeps.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.taptap.sdk.Profile;
import com.tds.tapdb.internal.OaidHelper;
import com.tapsdk.tapad.TapAdSdk;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import adserver.AdServerStub;
import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;
import oaid.OaidSdk;
import storage.KvStore;
import util.UserIdStore;

/**
 * Starts each test as an app would: fresh process-wide state, a stand-in ad server on loopback and
 * the SDK's init pointed at it.
 */
public final class Sdk {

    /**
     * Each name needs a no-arg constructor and a nested InstanceHolder with a static, non-final
     * field named instance. Otherwise the reflection throws and start fails.
     */
    private static final String[] SINGLETONS = {"ad.request.AdConfigManager", "ad.request.InstalledAppList",
            "ad.request.LocationCache", "ad.request.OaidProvider", "config.RemoteConfig", "config.ConfigManager",
            "util.HostWhitelist"};

    public static AdServerStub start() throws Exception {
        AdServerStub server = new AdServerStub().start();
        resetProcess();
        TapAdSdk.init(RuntimeEnvironment.getApplication(), server.url());
        return server;
    }

    public static void resetProcess() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> outer = Class.forName(name);
            Constructor<?> constructor = outer.getDeclaredConstructor();
            // Lets a private constructor run.
            constructor.setAccessible(true);
            // A new object replaces the holder's instance, so state left by the previous test is
            // not seen.
            setStatic(Class.forName(name + "$InstanceHolder"), "instance", constructor.newInstance());
        }
        setStatic(Class.forName("ad.request.AdRepository"), "controllerApplied", false);
        setStatic(Class.forName("ad.request.OaidProvider"), "forceRefresh", false);
        setStatic(Class.forName("util.OaidExtensionHelper"), "lastOaid", "");
        // Values go back to "" and counters to 0, so call counts start anew in each test.
        OaidHelper.oaid = "";
        OaidHelper.calls.set(0);
        OaidSdk.oaid = "";
        OaidSdk.calls.set(0);
        Profile.setCurrentProfile(null);
        UserIdStore.INSTANCE.setUserId(null);
        // Re-inits the store with the current Robolectric application, which is new for each test.
        KvStore.init(RuntimeEnvironment.getApplication());
    }

    public static void setStatic(Class<?> cls, String field, Object value) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        // The null target works because the field is static.
        f.set(null, value);
    }

    /** Subscribes, then runs the main looper until the stream ends or 20 s pass. */
    public static <T> TestObserver<T> await(Observable<T> observable) throws InterruptedException {
        final TestObserver<T> observer = observable.test();
        // An error also ends the wait. On timeout the observer is returned without failing, so
        // callers must assert on it.
        idleUntil(() -> observer.completions() > 0 || observer.errorCount() > 0);
        return observer;
    }

    /** Runs the main looper until done answers true or 20 s pass. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The 20000 ms deadline is wall-clock time. The condition is checked before each pass, so
        // one already true returns without running the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idleFor(10);
        }
    }

    public static void idleFor(long millis) throws InterruptedException {
        // idle runs the tasks queued on the main looper, and the sleep gives background threads
        // time. At 10 ms per pass, the deadline allows about 2000 passes.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
    }
}
