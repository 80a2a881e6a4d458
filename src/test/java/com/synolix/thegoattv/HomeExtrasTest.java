/*
 * Tests home screen features beyond login. These cover switching accounts from the account
 * history, the notification bell, the user report sent to the panel, the multiscreen pane, the
 * storage permission gate on every home button and the exit confirmation. Most tests build home
 * through homeScreen, which turns the user report off and stores a far-future download time so
 * that resuming home starts no other activity. Started activities are read from the shadow
 * application queue in order, so each test consumes the intents it expects and then checks that
 * none is left.
 */
package com.synolix.thegoattv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.thegoattv.encryption.Encrypt;
import com.synolix.thegoattv.updatecontents.UpdateContents;
import com.synolix.thegoattv.util.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class HomeExtrasTest extends AppTestBase {

    /** Home for the account, with the content already downloaded and no user report. */
    private ActivityController<CategoriesActivity> homeScreen(String profile, String username, String password) {
        addAccount(profile, username, password);
        // A download time in the far future keeps the twelve-hour check from opening the download
        // screen, and the report is switched off.
        prefs.edit().putString("updateuserinfo_enabled", "no").putString("tvvodseries_dl_time", "01/01/2100 00:00:00").commit();
        return Robolectric.buildActivity(CategoriesActivity.class).setup();
    }

    private CategoriesActivity home(String profile, String username, String password) {
        return homeScreen(profile, username, password).get();
    }

    private static String dialogText() {
        // Reads the title view of whichever dialog was shown last. Callers reset ShadowDialog
        // first when an earlier dialog could still be the latest one.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_title_xd)).getText().toString();
    }

    @Test
    public void switchingAccountsLogsInToItThenHomeShowsItsInfoAndDownloadsItsListsOnce() throws Exception {
        // The first account in the list has a wrong password, which gives a failing switch to test
        // before the working one.
        addAccount("Broken", "bob", "wrong");
        addAccount("Second", "bob", "hunter2");
        CategoriesActivity first = home("Home", "alice", "secret");
        assertEquals("Expire: 01 Jan 2030", ((TextView) first.findViewById(R.id.txt_expire)).getText().toString());
        UsersHistoryActivity accounts = Robolectric.buildActivity(UsersHistoryActivity.class).setup().get();
        ListView list = accounts.findViewById(R.id.listview_accounts);
        TextView status = accounts.findViewById(R.id.txt_login_status);
        assertEquals("Broken - bob", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // A failed switch leaves the current home running and starts nothing.
        waitFor(() -> status.getText().toString().startsWith("Login failed"));
        assertFalse(first.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The second item is the working account; logging in to it finishes the old home and
        // starts a new one.
        list.performItemClick(null, 1, 1);
        waitFor(first::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CategoriesActivity.class.getName(), next.getComponent().getClassName());
        // The new home is built from the intent that was started, as the system would build it.
        ActivityController<CategoriesActivity> second = Robolectric.buildActivity(CategoriesActivity.class, next).setup();
        // Config holds the username encrypted, and decrypting it confirms that the switch made the
        // second account current.
        assertEquals("bob", Encrypt.decrypt(Config.accountUsername));
        assertEquals("Expire: No Expiration", ((TextView) second.get().findViewById(R.id.txt_expire)).getText().toString());
        // The second account's info marks it as a trial, which is stored as "1".
        assertEquals("1", prefs.getString("is_trial", null));

        // The last download is recent, but a switch downloads the account's lists; after it, resumes wait 12 hours again.
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateContents.class.getName(), download.getComponent().getClassName());
        UpdateContents contents = Robolectric.buildActivity(UpdateContents.class, download).setup().get();
        waitFor(contents::isFinishing);
        // Pause and resume run the download-age check again, and with the fresh download nothing
        // starts.
        second.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bellShowsTheMessageOrNone() throws Exception {
        CategoriesActivity alice = home("Home", "alice", "secret");
        // Pointing the base URL at /gone/ yields the same message as having no notification.
        Config.baseUrl = server.url() + "/gone/";
        alice.findViewById(R.id.btn_noti_ct).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("No Notifications!", dialogText());

        // Resetting makes the wait below see only the dialog opened by the next click.
        ShadowDialog.reset();
        Config.baseUrl = server.url() + "/";
        alice.findViewById(R.id.btn_noti_ct).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Important Message!\nMaintenance tonight at 23:00.", dialogText());
        // A message also switches the bell to its "yes" drawable.
        assertEquals(R.drawable.cat_notification_yes, shadowOf(alice.findViewById(R.id.btn_noti_ct).getBackground()).getCreatedFromResId());

        ShadowDialog.reset();
        // The second account gets no message, and its bell uses the "no" drawable.
        CategoriesActivity bob = home("Second", "bob", "hunter2");
        bob.findViewById(R.id.btn_noti_ct).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("No Notifications!", dialogText());
        assertEquals(R.drawable.cat_notification_no, shadowOf(bob.findViewById(R.id.btn_noti_ct).getBackground()).getCreatedFromResId());
    }

    @Test
    public void userReportReachesThePanelThenTheContentCheckFollows() throws Exception {
        addAccount("Home", "alice", "secret");
        // No report flag or download time is set here, so home sends the report and then opens the
        // download.
        Robolectric.buildActivity(CategoriesActivity.class).setup();
        // Peeking waits without consuming, so the download intent is still queued for the
        // assertion below.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The report is sent form-encoded with tag, app id, version, device type, customer id and
        // user id in this order.
        assertEquals("tag=conn&appid=1&version=TheGoatTV-3.2.0&device_type=Android&customerid=customer1&userid=alice", server.reports.get(0));
        assertEquals(UpdateContents.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Exactly one activity follows the report.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void multiscreenPanePlaysTheChosenChannel() throws Exception {
        addAccount("Home", "alice", "secret");
        fillLists();
        prefs.edit().putString("updateuserinfo_enabled", "no").putString("tvvodseries_dl_time", "01/01/2100 00:00:00").commit();
        Robolectric.buildActivity(CategoriesActivity.class).setup();
        // Home fills Config.channelsJson asynchronously, so the test waits for all four channels
        // before the multiscreen screen opens.
        waitFor(() -> Config.channelsJson.length() == 4);
        MultiScreenActivityEXO multi = Robolectric.buildActivity(MultiScreenActivityEXO.class).setup().get();
        multi.findViewById(R.id.surface_2).performClick();
        // Tapping the second surface opens a channel chooser. Item 1 is the channel with stream
        // 102, which plays in player index 1 while player 0 stays unset.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(server.url() + "/live/alice/secret/102.ts", multi.players[1].getCurrentMediaItem().localConfiguration.uri.toString());
        assertNull(multi.players[0]);
    }

    @Test
    public void withoutWritePermissionTheButtonsShowTheGateAndWithItOpenTheirScreenOnce() {
        // With the write permission denied, each home button must show the gate dialog instead of
        // opening its screen.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<CategoriesActivity> controller = homeScreen("Home", "alice", "secret");
        CategoriesActivity home = controller.get();
        for (int button : new int[]{R.id.btn_tv_ct, R.id.btn_epg_ct, R.id.btn_movies_ct, R.id.btn_series_ct, R.id.btn_vod_ct, R.id.btn_radio_ct, R.id.btn_settings_ct}) {
            // Resetting makes dialogText read the dialog of this button, not one left from the
            // previous button.
            ShadowDialog.reset();
            home.findViewById(button).performClick();
            assertTrue(dialogText().startsWith("You need to allow TheGoatTV to write to storage"));
        }
        // Home asked for the permission on resume; no screen opened.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The request closes refused: home shows its buttons and does not ask again.
        controller.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(android.view.View.VISIBLE, home.findViewById(R.id.btn_epg_ct).getVisibility());

        // Once the permission is granted, one click opens the live TV screen with forFavorNot set
        // to "no", and nothing else starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.findViewById(R.id.btn_tv_ct).performClick();
        Intent tv = shadowOf(app).getNextStartedActivity();
        assertEquals("no", tv.getStringExtra("forFavorNot"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void backAsksBeforeExiting() {
        CategoriesActivity home = home("Home", "alice", "secret");
        // The first back press only asks, and choosing No closes the dialog while home keeps
        // running.
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit?", dialogText());
        dialog.findViewById(R.id.button_no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        // A second back press shows the dialog again, and Yes finishes home.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_yes).performClick();
        assertTrue(home.isFinishing());
    }
}
