/*
 * Gives each Robolectric test a fresh StubServer, points Config's URLs at it and sets Config's
 * statics back, because they keep their values from test to test. Subclasses then call addAccount,
 * fillLists and writeGuide to put data where the app reads it, and drive screens with openTile and
 * waitFor. stopServer ends the server after every test.
 */
package com.synolix.thegoattv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;


import com.synolix.thegoattv.database.AccountDatabase;
import com.synolix.thegoattv.database.ChannelDatabase;
import com.synolix.thegoattv.encryption.Encrypt;
import com.synolix.thegoattv.util.Config;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Starts the server stand-in, resets the shared Config state and grants storage access. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startApp() throws Exception {
        dalvik.system.CloseGuard.setEnabled(false); // database helpers stay open, as in the app
        server = new StubServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Config.baseUrl = server.url() + "/";
        Config.speedTestUrl = server.url() + "/speedtest.bin";
        Config.portalIndex = "1";
        Config.parentalLockState = "unlokced";
        Config.parentalPassword = "0000";
        Config.player = "EXO";
        Config.contentType = "TV";
        Config.forceContentUpdate = "no";
        Config.listPosition = 0;
        Config.processRunning = 0;
        Config.isRecording = false;
        Config.channelsJson = new JSONArray();
        // loadDefaults only writes keys that are not stored, so it never overrides values a test
        // has put in.
        Config.loadDefaults(app);
        prefs = app.getSharedPreferences(Config.PREFS_NAME, 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stores an account of the stand-in as a login would, and selects it. */
    protected String addAccount(String profile, String username, String password) {
        String url = server.url();
        // The StubServer URL fills both address arguments, and every text is encrypted because the
        // app decrypts what it reads back.
        new AccountDatabase(app).addAccount(profile, Encrypt.encrypt(url), Encrypt.encrypt(url), Encrypt.encrypt(username), Encrypt.encrypt(password));
        // These keys are stored as a login would store them; commit makes them visible before the
        // test goes on.
        prefs.edit().putString("xciptv_profile", profile).putString("exp_date", "2030-01-01").putString("message", "")
                .putString("is_trial", "0").putString("max_connections", "2").putString("status_acc", "Active").commit();
        Config.currentProfile = profile;
        // The id is read back from the database for calls that need the account id, such as the
        // parental lock.
        return new AccountDatabase(app).getAccount(profile).getId();
    }

    /** Puts the stand-in's lists into the database, as a download would. */
    protected void fillLists() throws Exception {
        ChannelDatabase db = new ChannelDatabase(app);
        String[] actions = {"live_streams", "live_categories", "vod_streams", "vod_categories", "series", "series_categories"};
        for (String action : actions) {
            // Always uses alice and secret, whatever account was added, and parses the reply
            // directly, so an empty reply fails the test with a JSONException.
            String json = new com.synolix.thegoattv.util.HttpFetcher().fetch(server.url() + "/player_api.php?username=alice&password=secret&action=get_" + action);
            JSONArray items = new JSONArray(json);
            // Same mapping as UpdateContents, but nothing is cleared first.
            switch (action) {
                case "live_streams": db.addChannels(items); break;
                case "live_categories": db.addTvCategories(items); break;
                case "vod_streams": db.addVodStreams(items); break;
                case "vod_categories": db.addVodCategories(items); break;
                case "series": db.addSeries(items); break;
                default: db.addSeriesCategories(items);
            }
        }
    }

    /** Writes an XMLTV guide where the downloads put it, with an empty guide table. */
    protected void writeGuide(String programmes) throws Exception {
        Config.epgFile().getParentFile().mkdirs();
        java.nio.file.Files.write(Config.epgFile().toPath(), ("<?xml version=\"1.0\"?>\n<tv>\n" + programmes + "</tv>\n").getBytes("UTF-8"));
        new ChannelDatabase(app).clearEpg();
    }

    /** Opens the settings tile with that label and gives the dialog it shows, if any. */
    protected android.app.Dialog openTile(SettingsMenuActivity settings, String label) {
        android.widget.GridView grid = settings.findViewById(R.id.giveView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i).equals(label)) {
                // The view argument is null; the click goes to the grid's item click listener by
                // position.
                grid.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                // ShadowDialog gives the last dialog shown in the test, so a tile that opens none
                // yields null or an earlier dialog.
                return org.robolectric.shadows.ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no tile " + label);
    }

    /** Runs the main looper, with background tasks, until the condition holds (20 s at most). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper lets posted work such as onPostExecute run, which a plain
            // sleep would not.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // Checks once more after the deadline, so a condition met at the last moment still passes;
        // otherwise the assertion fails with this message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
