/*
 * Uses AES in CBC mode with PKCS5 padding and a fresh random IV on every encrypt; the IV travels
 * in front of the cipher text. decrypt splits the decoded bytes at 16 and needs the same key text
 * that encrypt used.
 */
package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with the key's UTF-8 bytes (16, 24 or 32 of them). The text is Base64 of the random IV
 * followed by the cipher text.
 */
public class CryptoUtils {

    /**
     * One AES block; both the IV and the padding work in 16-byte units.
     */
    private static final int IV_LENGTH = 16;

    public static String encrypt(byte[] data, String key) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
        // For example, 5 data bytes pad to one 16-byte block, so out holds 16 IV bytes plus 16
        // cipher bytes, 32 in all, which encode to 44 Base64 characters.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static byte[] decrypt(String text, String key) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        // Input no longer than the IV has no cipher text after it, so it is rejected before any
        // cipher is built.
        if (in.length <= IV_LENGTH) {
            throw new IllegalBlockSizeException("too short");
        }
        return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, IV_LENGTH)).doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // A key whose UTF-8 form is not 16, 24 or 32 bytes long makes init throw
        // InvalidKeyException.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
