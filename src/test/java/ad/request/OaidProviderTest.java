/*
 * Checks where OaidProvider gets its value: memory first, then the sp_oaid entry of the OaidModel
 * store, then a background fetch that asks OaidHelper before OaidSdk and saves the result. It also
 * covers the retry schedule of failed fetches, saveOaid and init. Sdk.resetProcess clears
 * in-memory state between phases, and RxJava scheduler hooks are reset after each test.
 */
package ad.request;

import static org.junit.Assert.assertEquals;

import com.tds.tapdb.internal.OaidHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;
import oaid.OaidSdk;
import storage.KvStore;
import testing.Sdk;

@RunWith(RobolectricTestRunner.class)
public class OaidProviderTest {

    private OaidProvider provider;
    private KvStore store;

    @Before
    public void setUp() throws Exception {
        Sdk.start().stop();
        provider = OaidProvider.getInstance();
        store = KvStore.open("OaidModel");
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    /**
     * Once the call count is reached it idles 10 more ms, so the fetched value can be stored
     * before the test reads it.
     */
    private void idleUntilAsked(java.util.concurrent.atomic.AtomicInteger calls, int times) throws Exception {
        Sdk.idleUntil(() -> calls.get() >= times);
        Sdk.idleFor(10);
    }

    @Test
    public void oaidComesFromMemoryThenTheStoreThenABackgroundFetch() throws Exception {
        store.put("sp_oaid", "stored-1");
        assertEquals("stored-1", provider.getOaid());
        // Changing the store after the first read leaves the in-memory copy in use.
        store.put("sp_oaid", "stored-2");
        assertEquals("stored-1", provider.getOaid());

        Sdk.resetProcess();
        provider = OaidProvider.getInstance();
        store.remove("sp_oaid");
        OaidSdk.oaid = "sdk-1";
        // With nothing in memory or in the store, getOaid returns "" at once and fetches in the
        // background. OaidHelper is asked once, then OaidSdk supplies sdk-1, which is also written
        // to the store.
        assertEquals("", provider.getOaid());
        idleUntilAsked(OaidSdk.calls, 1);
        assertEquals(1, OaidHelper.calls.get());
        assertEquals("sdk-1", provider.getOaid());
        assertEquals("sdk-1", store.get("sp_oaid", ""));
    }

    @Test
    public void theAnalyticsSdkIsAskedFirst() throws Exception {
        OaidHelper.oaid = "tapdb-1";
        OaidSdk.oaid = "sdk-1";
        provider.getOaid();
        idleUntilAsked(OaidHelper.calls, 1);
        assertEquals("tapdb-1", provider.getOaid());
        // A value from OaidHelper ends the lookup, so OaidSdk is never called.
        assertEquals(0, OaidSdk.calls.get());
    }

    @Test
    public void failedFetchesRetryFiveTimesWithGrowingDelays() throws Exception {
        TestScheduler clock = new TestScheduler();
        // Retry delays run on the computation scheduler, replaced here by a TestScheduler the test
        // advances by hand, while io work runs inline on the calling thread.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        Sdk.resetProcess();
        provider = OaidProvider.getInstance();
        // The first attempt runs at once, and each retry waits the delay listed, growing by 1500
        // ms after the first. For attempt 1, at 999 ms the count is still 1 and at 1000 ms it
        // becomes 2.
        long[] delays = {0, 1000, 2500, 4000, 5500};
        for (int attempt = 0; attempt < delays.length; attempt++) {
            assertEquals("", provider.getOaid());
            if (delays[attempt] > 0) {
                clock.advanceTimeBy(delays[attempt] - 1, TimeUnit.MILLISECONDS);
                assertEquals(attempt, OaidSdk.calls.get());
                clock.advanceTimeBy(1, TimeUnit.MILLISECONDS);
            }
            assertEquals(attempt + 1, OaidSdk.calls.get());
            Sdk.idleFor(0);
        }
        provider.getOaid();
        clock.advanceTimeBy(1, TimeUnit.MINUTES);
        // After five attempts no further fetch is made, even a minute later.
        assertEquals(5, OaidSdk.calls.get());
    }

    @Test
    public void saveOverwritesAndInitFetchesOnce() throws Exception {
        provider.saveOaid("saved-1");
        assertEquals("saved-1", provider.getOaid());
        assertEquals("saved-1", store.get("sp_oaid", ""));

        Sdk.resetProcess();
        provider = OaidProvider.getInstance();
        store.remove("sp_oaid");
        OaidSdk.oaid = "init-1";
        // init starts one fetch, and the later getOaid returns its result without a second OaidSdk
        // call.
        provider.init();
        idleUntilAsked(OaidSdk.calls, 1);
        assertEquals("init-1", provider.getOaid());
        assertEquals(1, OaidSdk.calls.get());
    }
}
