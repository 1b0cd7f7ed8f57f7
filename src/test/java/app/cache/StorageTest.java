/*
 * Checks three disk stores under Robolectric's application: SimpleCacheStore keeps plain values,
 * UninstalledAdStore keeps a Base64 parcel, and AdFileCache writes files per tag under a size cap.
 * Each test begins from the process reset and SDK init done in setUp.
 */
package app.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;
import android.util.Base64;

import com.tapsdk.tapad.model.entities.AdEntity;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TrackBackData;
import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import ad.request.UninstalledAdStore;
import parcel.ParcelUtils;
import testing.Sdk;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server is stopped at once because only Sdk.start's reset and init are needed; these
        // tests send no requests.
        Sdk.start().stop();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void simpleCacheStoreKeepsValuesOnDisk() {
        // One instance writes and a new one reads, so the value must come from storage, not from
        // instance memory. A missing key gives "" rather than null.
        new SimpleCacheStore(app).put("k", "v");
        SimpleCacheStore store = new SimpleCacheStore(app);
        assertEquals("v", store.get("k"));
        assertEquals("", store.get("missing"));

        // With a null context the put is dropped and get answers "", and nothing reaches the
        // app-backed store either.
        SimpleCacheStore detached = new SimpleCacheStore(null);
        detached.put("d", "x");
        assertEquals("", detached.get("d"));
        assertEquals("", new SimpleCacheStore(app).get("d"));
    }

    @Test
    public void uninstalledAdIsStoredAsABase64Parcel() {
        assertNull(UninstalledAdStore.load());
        UninstalledAdInfo info = new UninstalledAdInfo(new AdInfo(AdEntity.newBuilder().setTrackId("t-1").build(),
                new TrackBackData("req", "resp", 7)));
        UninstalledAdStore.save(info);
        // The raw stored string must be exactly the Base64 (DEFAULT flags) of
        // ParcelUtils.marshall's bytes.
        assertArrayEquals(ParcelUtils.marshall(info), Base64.decode(UninstalledAdStore.loadRaw(), Base64.DEFAULT));
        UninstalledAdInfo loaded = UninstalledAdStore.load();
        assertEquals("t-1", loaded.adInfo.trackId);
        // spaceId 7, the third TrackBackData argument, must survive the round trip.
        assertEquals(7, loaded.adInfo.trackBackData.spaceId);

        UninstalledAdStore.clear();
        assertNull(UninstalledAdStore.load());
    }

    @Test
    public void adFilesLandUnderTheTagAndRespectTheLimit() throws Exception {
        // The file is expected at cacheDir/ad_root/<tag>/<name>, with its file URI string
        // returned. getFileUri gives the same string for a file that exists and "" for one that
        // does not.
        String uri = AdFileCache.writeFile(new byte[]{1, 2, 3}, "splash", "a.png");
        File written = new File(app.getCacheDir(), "ad_root/splash/a.png");
        assertEquals(Uri.fromFile(written).toString(), uri);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(written.toPath()));
        assertEquals(uri, AdFileCache.getFileUri("splash", "a.png"));
        assertEquals("", AdFileCache.getFileUri("splash", "b.png"));

        // a.png's 3 bytes plus this sparse file make exactly 200 MiB, so one more byte goes over.
        // The test expects writeFile to refuse with "" rather than throw.
        try (RandomAccessFile big = new RandomAccessFile(new File(app.getCacheDir(), "ad_root/splash/big.bin"), "rw")) {
            big.setLength(200L * 1024 * 1024 - 3);
        }
        assertEquals("", AdFileCache.writeFile(new byte[1], "splash", "c.png"));

        try {
            // A single payload above 200 MiB is expected to throw IOException instead of returning
            // "".
            AdFileCache.writeFile(new byte[200 * 1024 * 1024 + 1], "splash", "huge.bin");
            fail();
        } catch (IOException expected) {
        }
    }
}
