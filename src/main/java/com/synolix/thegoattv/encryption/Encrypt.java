/*
 * Encrypts account fields with AES in CBC mode under a key derived from a fixed string. It puts a
 * fresh random 16-byte IV before the cipher text in one Base64 string, which decrypt splits again.
 */
package com.synolix.thegoattv.encryption;

import android.util.Base64;

import com.synolix.thegoattv.util.FileUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible cipher for the account fields kept in the database: AES/CBC with a random IV that is
 * stored in front of the cipher text, all in Base64.
 */
public class Encrypt {

    private static SecretKeySpec key() throws GeneralSecurityException {
        // The key is the first 16 bytes of a SHA-256 digest, so AES runs with a 128-bit key. It is
        // rebuilt on every call and is the same each time.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("com.synolix.thegoattv.accounts".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public static String encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            // A new IV per call makes two encryptions of the same text differ, so stored values
            // can be compared only after decrypting.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Example: 5 bytes of text pad to one 16-byte block, which gives 32 bytes with the IV
            // and 44 Base64 characters.
            byte[] out = Arrays.copyOf(iv, 16 + body.length);
            System.arraycopy(body, 0, out, 16, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Failures here become an unchecked exception, unlike decrypt, which returns an empty
            // string.
            throw new IllegalStateException(e);
        }
    }

    /** Gives "" for a value that was not made by encrypt. */
    public static String decrypt(String text) {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            FileUtils.writeLog("Encrypt decrypt - " + e.toString());
            return "";
        }
    }
}
