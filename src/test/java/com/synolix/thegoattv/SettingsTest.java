/*
 * Drives the settings screens under Robolectric and checks three things: what they store in the
 * shared preferences, what their dialogs show, and which activities they start. Most tests first
 * add the alice account, then build SettingsMenuActivity and open a grid tile by its label. They
 * then read prefs, the returned dialog's views or the application's queue of started activities.
 * The helpers tiles, enterPassword and pickerCategories each build a fresh activity, so
 * preferences written earlier in a test are what the new screen reads. Each getNextStartedActivity
 * call takes the oldest intent off Robolectric's queue, so intents are checked in the order they
 * were started.
 */
package com.synolix.thegoattv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.synolix.thegoattv.speedtest.SpeedTestActivity;
import com.synolix.thegoattv.util.Config;
import com.synolix.thegoattv.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestBase {

    /**
     * Adds the account before building the menu, then builds it with setup(), which runs create,
     * start and resume, so the grid and its adapter exist when this returns.
     */
    private SettingsMenuActivity settings() {
        addAccount("Home", "alice", "secret");
        return Robolectric.buildActivity(SettingsMenuActivity.class).setup().get();
    }

    private List<String> tiles(String app, String account) {
        // Both flags are written before settings() builds the activity, because the tiles are
        // chosen when the activity is created.
        prefs.edit().putString("settings_app", app).putString("settings_account", account).commit();
        GridView grid = settings().findViewById(R.id.giveView);
        List<String> tiles = new ArrayList<>();
        // Labels are read from the adapter rather than from laid-out children, so tiles that are
        // off screen are counted too.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            tiles.add((String) grid.getAdapter().getItem(i));
        }
        return tiles;
    }

    @Test
    public void gridFollowsTheAppAndAccountFlags() {
        // With both flags "no", neither APP nor ACCOUNT appears and the grid opens with VIDEO
        // SIZE.
        assertEquals(List.of("VIDEO SIZE", "PLAYER"), tiles("no", "no").subList(0, 2));
        assertEquals(List.of("ACCOUNT", "VIDEO SIZE"), tiles("no", "yes").subList(0, 2));
        assertEquals(List.of("APP", "VIDEO SIZE"), tiles("yes", "no").subList(0, 2));
        // With both flags on, APP and ACCOUNT come first, and the grid holds 12 tiles with SIGN
        // OUT last at index 11.
        List<String> both = tiles("yes", "yes");
        assertEquals(List.of("APP", "ACCOUNT", "VIDEO SIZE"), both.subList(0, 3));
        assertEquals(12, both.size());
        assertEquals("SIGN OUT", both.get(11));
    }

    @Test
    public void appAndAccountInfoShowTheStoredValues() {
        SettingsMenuActivity settings = settings();
        Dialog app = openTile(settings, "APP");
        // The name appears upper-cased, while the version line below keeps the mixed-case name
        // with the version in parentheses.
        assertEquals("THEGOATTV", ((TextView) app.findViewById(R.id.txt_appname_d)).getText().toString());
        assertEquals("TheGoatTV (3.2.0)", ((TextView) app.findViewById(R.id.txt_ver_d)).getText().toString());
        Dialog account = openTile(settings, "ACCOUNT");
        assertEquals("ALICE", ((TextView) account.findViewById(R.id.txt_username_d)).getText().toString());
        // The expiry is shown as day, short month name and year.
        assertEquals("01 Jan 2030", ((TextView) account.findViewById(R.id.txt_expire_d)).getText().toString());
        account.findViewById(R.id.button_sw).performClick();
        // this.app is the application from the test base; the plain name app here means the dialog
        // declared above.
        assertEquals(UsersHistoryActivity.class.getName(), shadowOf(this.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerStreamTypeVideoSizeAndSupportTilesStoreOrShowTheirChoice() {
        SettingsMenuActivity settings = settings();
        Dialog players = openTile(settings, "PLAYER");
        ((RadioGroup) players.findViewById(R.id.rbg_tv)).check(R.id.rb_tv_vlc);
        ((RadioGroup) players.findViewById(R.id.rbg_series)).check(R.id.rb_series_exo);
        // Checking a radio button stores the choice at once; no OK button is pressed before the
        // prefs are read.
        assertEquals("VLC", prefs.getString("whichplayer_tv", null));
        assertEquals("EXO", prefs.getString("whichplayer_series", null));

        // The HLS button stores the extension m3u8 under streamFormat.
        openTile(settings, "STREAM TYPE").findViewById(R.id.btn_stream_type_hls).performClick();
        assertEquals("m3u8", prefs.getString("streamFormat", null));
        openTile(settings, "VIDEO SIZE").findViewById(R.id.btn_fit_set).performClick();
        assertEquals("RESIZE_MODE_FIT", prefs.getString("video_resize", null));
        // Besides the stored name, the fit button sets the static Config.resizeMode to 0.
        assertEquals(0, Config.resizeMode);
        // openTile's result is not kept; the support text, two lines joined by a newline, is read
        // from the latest shown dialog instead.
        openTile(settings, "SUPPORT");
        assertEquals("support@example.com\n+1 555 0100", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_title_xd)).getText().toString());
    }

    /**
     * Opens the parental gate afresh, types the password and presses OK, then reports the outcome
     * as one string. That string is "error" when the field got an error, else the short class name
     * of the activity started, else the title of the dialog that appeared, such as "Password is
     * incorrect.".
     */
    private String enterPassword(SettingsMenuActivity settings, String password) {
        Dialog gate = openTile(settings, "PARENTAL CONTROL");
        ((EditText) gate.findViewById(R.id.ed_password)).setText(password);
        gate.findViewById(R.id.btn_parental_password_ok).performClick();
        if (((EditText) gate.findViewById(R.id.ed_password)).getError() != null) {
            return "error";
        }
        android.content.Intent opened = shadowOf(app).getNextStartedActivity();
        // getShortClassName drops the package but keeps the leading dot, hence
        // ".ParentalControlActivity" in the asserts.
        return opened != null ? opened.getComponent().getShortClassName()
                : ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_title_xd)).getText().toString();
    }

    @Test
    public void parentalPasswordGateTakesThePasswordOrTheResetKey() {
        SettingsMenuActivity settings = settings();
        // Empty input puts an error on the field instead of showing a dialog.
        assertEquals("error", enterPassword(settings, ""));
        assertEquals("Password is incorrect.", enterPassword(settings, "1234"));
        // Before any change, 0000 opens the control screen, and so does the key
        // FileUtils.generateKey gives for this application.
        assertEquals(".ParentalControlActivity", enterPassword(settings, "0000"));
        assertEquals(".ParentalControlActivity", enterPassword(settings, FileUtils.generateKey(app)));

        ParentalControlActivity control = Robolectric.buildActivity(ParentalControlActivity.class).setup().get();
        // Pressing change while the new-password field is empty puts an error on that field.
        control.findViewById(R.id.btn_change_password).performClick();
        assertNotNull(((EditText) control.findViewById(R.id.ed_new_password)).getError());
        ((EditText) control.findViewById(R.id.ed_new_password)).setText("4321");
        control.findViewById(R.id.btn_change_password).performClick();
        // After the change, the gate refuses 0000 and accepts 4321, so it reads the value
        // ParentalControlActivity stored.
        assertEquals("Password is incorrect.", enterPassword(settings, "0000"));
        assertEquals(".ParentalControlActivity", enterPassword(settings, "4321"));
    }

    private List<String> pickerCategories() throws Exception {
        ChannelPickerActivity picker = Robolectric.buildActivity(ChannelPickerActivity.class).setup().get();
        // The category list gets its adapter only after setup returns, so the helper waits for it.
        // Each item is a HashMap whose category_name is collected.
        waitFor(() -> picker.categoryListView.getAdapter() != null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < picker.categoryListView.getAdapter().getCount(); i++) {
            names.add(((HashMap<?, ?>) picker.categoryListView.getAdapter().getItem(i)).get("category_name").toString());
        }
        return names;
    }

    @Test
    public void lockedCategoryLeavesTheChannelPickerWhileTheLockIsOn() throws Exception {
        addAccount("Home", "alice", "secret");
        fillLists();
        ParentalControlActivity control = Robolectric.buildActivity(ParentalControlActivity.class).setup().get();
        // btn_pc_lock toggles the lock: the first press stores pc_lock "yes" and the second press
        // "no".
        control.findViewById(R.id.btn_pc_lock).performClick();
        ListView categories = control.findViewById(R.id.listViewCat);
        // Clicking row 0, with a null view, locks that category. The asserts show it is News: News
        // is missing from the picker while pc_lock is "yes" and back once it is "no".
        categories.performItemClick(null, 0, 0);
        assertEquals("yes", prefs.getString("pc_lock", null));
        assertEquals(List.of("Favorites", "Sports", "Radio"), pickerCategories());
        control.findViewById(R.id.btn_pc_lock).performClick();
        assertEquals("no", prefs.getString("pc_lock", null));
        assertEquals(List.of("Favorites", "News", "Sports", "Radio"), pickerCategories());
    }

    @Test
    public void speedTestShowsAFigureOrItsFailure() throws Exception {
        SpeedTestActivity test = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        TextView status = test.findViewById(R.id.txt_status);
        // The figure must have exactly two decimals, e.g. "Download speed: 12.34 Mbit/s".
        waitFor(() -> status.getText().toString().matches("Download speed: \\d+\\.\\d\\d Mbit/s"));
        // Config.speedTestUrl is static, so the next activity uses this address. The stub server
        // answers /missing.bin with 404, which drives the failure text.
        Config.speedTestUrl = server.url() + "/missing.bin";
        SpeedTestActivity failed = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        TextView failedStatus = failed.findViewById(R.id.txt_status);
        waitFor(() -> failedStatus.getText().toString().startsWith("Speed test failed"));
    }

    @Test
    public void otherSettingsStoreTheDefaultPlayerThatHomeReads() {
        addAccount("Home", "alice", "secret");
        OtherSettingsActivity other = Robolectric.buildActivity(OtherSettingsActivity.class).setup().get();
        ((RadioGroup) other.findViewById(R.id.rbg_default_player)).check(R.id.rb_vlc);
        assertEquals("VLC", prefs.getString("whichplayer", null));
        // Creating the home screen copies the stored whichplayer value into the static
        // Config.player.
        Robolectric.buildActivity(CategoriesActivity.class).setup();
        assertEquals("VLC", Config.player);
    }

    @Test
    public void signOutOpensLoginAndClosesHome() {
        addAccount("Home", "alice", "secret");
        // These prefs are written before home is built; the download time lies far in the future.
        prefs.edit().putString("updateuserinfo_enabled", "no").putString("tvvodseries_dl_time", "01/01/2100 00:00:00").commit();
        ActivityController<CategoriesActivity> home = Robolectric.buildActivity(CategoriesActivity.class).setup();
        openTile(Robolectric.buildActivity(SettingsMenuActivity.class).setup().get(), "SIGN OUT");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks waiting on the main looper so that the sign-out has taken effect before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.get().isFinishing());
        // Login is the only activity started; nothing else is queued after it.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
