/*
 * Holds the app's shared settings as public static fields that every screen reads and writes
 * directly, plus helpers for time texts, preferences, the guide file path and stream URLs. Nothing
 * here is synchronised, and the statics live for the process, so the tests set them back before
 * each run. Time texts use one minute-level pattern, so texts from currentTime, endTime and
 * parseScheduleTime compare as equal strings.
 */
package com.synolix.thegoattv.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.synolix.thegoattv.R;
import com.synolix.thegoattv.encryption.Encrypt;
import com.synolix.thegoattv.model.Account;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * App-wide settings and the state that the screens share while the app runs.
 */
public class Config {

    /**
     * PREFS_NAME copies packageName's value when the class initialises; changing packageName later
     * does not rename the preferences file but does move epgFile().
     */
    public static String packageName = "com.synolix.thegoattv";
    /** The one preferences file of the app; the services open it by the package name. */
    public static String PREFS_NAME = packageName;
    public static String appName = "TheGoatTV";
    /** Shown in the app info dialog only; it is no key and nothing checks it. */
    public static String LICENSE_KEY = "not-a-licence-key-placeholder";
    public static String SHOW_APP_VERSION = "yes";
    public static String userAgent = "TheGoatTV";
    /** The panel that answers ApiIPTV.php (notifications, user report). */
    public static String baseUrl = "http://localhost/";
    /** The file that the speed test downloads. */
    public static String speedTestUrl = "http://localhost/speedtest.bin";

    /** The selected account's profile name, as stored under xciptv_profile. */
    public static String currentProfile = "";
    public static String accountId, accountPortal, accountUsername, accountPassword;
    public static String portalIndex = "1";
    public static String showAllButtons = "no";
    public static String forceContentUpdate = "no";
    /**
     * vodServerUrl and seriesServerUrl use "no" for none, and UpdateContents then uses the
     * account's server.
     */
    public static String vodServerUrl = "no";
    public static String seriesServerUrl = "no";
    public static String parentalPassword = "0000";
    public static String parentalControl = "0000";
    public static String parentalLockState = "unlokced";
    public static String player = "EXO";
    public static int resizeMode = 3;
    public static String streamType = "TV";
    public static String contentType = "TV";
    public static int listPosition = 0;
    public static JSONArray categoriesJson = new JSONArray();
    public static JSONArray channelsJson = new JSONArray();
    public static String selectedCategoryName = "";
    public static int selectedCategoryPosition = 0;
    public static boolean isRecording = false;
    public static int processRunning = 0;

    /** Minute resolution, so a poll during the scheduled minute matches it. */
    private static final String MINUTE_FORMAT = "yyyy-M-d-H-m";

    public static String currentTime() {
        return new SimpleDateFormat(MINUTE_FORMAT).format(new Date());
    }

    public static String endTime(int minutes) {
        // The long multiplier keeps the product from overflowing int; endTime(90) is the current
        // time plus 5,400,000 ms.
        return new SimpleDateFormat(MINUTE_FORMAT).format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    /** Normalises a "y-M-d-H-m" text from the pickers to the format of currentTime(). */
    public static String parseScheduleTime(String time) {
        SimpleDateFormat format = new SimpleDateFormat(MINUTE_FORMAT);
        try {
            // Parsing then formatting drops leading zeros, so a minute field "07" comes back as
            // "7" and compares equal to currentTime(); unparseable text is returned unchanged.
            return format.format(format.parse(time));
        } catch (ParseException e) {
            FileUtils.writeLog("Config parseScheduleTime - " + e.toString());
            return time;
        }
    }

    public static String currentTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static int hoursBetween(Date from, Date to) {
        // Integer division truncates toward zero: 90 minutes apart gives 1, and a to before from
        // gives a negative count.
        return (int) ((to.getTime() - from.getTime()) / 3600000L);
    }

    /** "2026-3-5" becomes "05 Mar 2026"; a text that is no date is returned as it is. */
    public static String formatDate(String date) {
        try {
            return new SimpleDateFormat("dd MMM yyyy").format(new SimpleDateFormat("y-M-d").parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    public static boolean hasWritePermission(Context context) {
        // Only the permission state is checked; nothing is requested here.
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void setFlag(Context context, String flag) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("flag", flag).apply();
    }

    /** With "yes", stores the device zone's UTC offset as whole hours and signed minutes. */
    public static void updateTimeShift(Context context, String auto) {
        if (auto.equals("yes")) {
            // getOffset includes daylight saving at this moment; an offset of -210 minutes is
            // stored as "-3" and "-30", since % keeps the sign.
            int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString("timeShiftHR", String.valueOf(minutes / 60))
                    .putString("timeShiftMin", String.valueOf(minutes % 60)).apply();
        }
    }

    /** Writes the app settings of res/raw/app_settings.properties for keys not stored yet. */
    public static void loadDefaults(Context context) {
        Properties defaults = new Properties();
        try {
            defaults.load(context.getResources().openRawResource(R.raw.app_settings));
        } catch (IOException e) {
            FileUtils.writeLog("Config loadDefaults - " + e.toString());
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : defaults.stringPropertyNames()) {
            if (!prefs.contains(key)) {
                editor.putString(key, defaults.getProperty(key));
            }
        }
        // Keys already present keep their values, so calling this on every start does not undo a
        // user's settings; a resource that fails to load writes nothing.
        editor.commit();
    }

    /** The XMLTV guide as the downloads write it. */
    public static File epgFile() {
        // A fixed path inside the app's data directory, shared by UpdateContents, which writes it,
        // and the tests' writeGuide.
        return new File("/data/data/" + packageName + "/epg.xml");
    }

    /** A guide time (ms, UTC) shifted by the stored EPG time shift, in the given pattern. */
    public static String shiftedTime(Context context, long millis, String pattern) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Hours and minutes are recombined into minutes: "-3" and "-30" give -210, the reverse of
        // updateTimeShift; a non-numeric stored value throws NumberFormatException.
        long shift = Integer.parseInt(prefs.getString("timeShiftHR", "0")) * 60L + Integer.parseInt(prefs.getString("timeShiftMin", "0"));
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Formatting in UTC means only the stored shift, not the device zone, moves the time.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis + shift * 60000L));
    }

    /** A live channel's direct source, or the URL built from the account when it has none. */
    public static String liveUrl(Account account, String streamId, String directSource, String streamFormat) {
        // Both null and "" count as no direct source; otherwise the direct source is returned
        // untouched.
        return directSource == null || directSource.equals("") ? buildStreamUrl(account, "live", streamId, streamFormat) : directSource;
    }

    /** server/kind/user/pass/id.extension, as the channel picker builds a live URL. */
    public static String buildStreamUrl(Account account, String kind, String id, String extension) {
        // Credentials are decrypted and joined unencoded: server S, user U, password P, kind
        // "live", id 101 and "ts" give S/live/U/P/101.ts.
        return Encrypt.decrypt(account.getServerUrl()) + "/" + kind + "/" + Encrypt.decrypt(account.getUsername()) + "/"
                + Encrypt.decrypt(account.getPassword()) + "/" + id + "." + extension;
    }
}
