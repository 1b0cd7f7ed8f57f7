/*
 * Round-trips bytes through CryptoUtils.encrypt and decrypt with one key. It then requires that a
 * different key of the same 16-character length either throws or returns other bytes, so the
 * failure comes from the key's value, not its length.
 */
package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilsTest {

    private static final byte[] DATA = "cached ad material".getBytes();

    @Test
    public void decryptGivesBackWhatEncryptMadeWithTheSameKeyOnly() throws Exception {
        String text = CryptoUtils.encrypt(DATA, "cache-key-16byte");
        assertArrayEquals(DATA, CryptoUtils.decrypt(text, "cache-key-16byte"));
        byte[] wrong;
        try {
            wrong = CryptoUtils.decrypt(text, "other-key-16byte");
        } catch (Exception expected) {
            // The wrong key being rejected ends the test as passed.
            return;
        }
        // Rarely the padding still checks out; the data then is not what was encrypted.
        assertFalse(Arrays.equals(DATA, wrong));
    }
}
