/*
 * Static helpers: a debug log line under one fixed tag, file deletion, random codes from
 * SecureRandom and a six-digit key derived from the stored recovery code.
 */
package com.synolix.thegoattv.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class FileUtils {

    public static void writeLog(String message) {
        Log.d("XCIPTV_TAG", message);
    }

    public static boolean deleteFile(String path) {
        // Returns false, without throwing, when nothing was deleted, for example a missing file.
        return new File(path).delete();
    }

    public static String randomString(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 32 listed; length 0 or less gives empty
            // text.
            builder.append(chars.charAt(random.nextInt(chars.length())));
        }
        return builder.toString();
    }

    /**
     * The parental reset key: the first six digits taken from the SHA-256 of the stored recovery
     * code, so support can compute it from the code the password dialog shows.
     */
    public static String generateKey(Context context) {
        String code = context.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).getString("parental_recovery", "");
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            // Each hash byte, read unsigned by & 0xff, gives one digit by % 10, so exactly the
            // first six of the 32 bytes are used: byte 0xff is 255, giving 5.
            for (int i = 0; key.length() < 6; i++) {
                key.append((hash[i] & 0xff) % 10);
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
