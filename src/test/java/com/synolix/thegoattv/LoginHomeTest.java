/*
 * Tests the login screen and the first home screen it leads to. fillLogin builds the login
 * activity, types the profile, portal URL, username and password, and presses login. Each test
 * then checks one outcome: a field error, a failure status, or the preferences and home intent
 * that a good login leaves. The later tests start from an account added by AppTestBase. They check
 * how home picks its buttons from the matched portal's flags and how it hides a locked category
 * from the channel list.
 */
package com.synolix.thegoattv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.synolix.thegoattv.database.ChannelDatabase;
import com.synolix.thegoattv.database.ParentalControlDatabase;
import com.synolix.thegoattv.encryption.Encrypt;
import com.synolix.thegoattv.util.Config;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginHomeTest extends AppTestBase {

    private LoginActivity fillLogin(String profile, String url, String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.ed_profile)).setText(profile);
        ((EditText) login.findViewById(R.id.ed_url)).setText(url);
        ((EditText) login.findViewById(R.id.ed_username)).setText(username);
        ((EditText) login.findViewById(R.id.ed_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void emptyFieldShowsErrorOnIt() {
        // An empty username fails before any request, so the error is set at once and nothing
        // starts.
        LoginActivity login = fillLogin("Home", server.url(), "", "secret");
        assertNotNull(((EditText) login.findViewById(R.id.ed_username)).getError());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wrongCredentialsShowMessage() throws Exception {
        final LoginActivity login = fillLogin("Home", server.url(), "alice", "wrong");
        final TextView status = login.findViewById(R.id.txt_login_status);
        // The credentials check runs asynchronously, and the status text changes only when the
        // stub rejects them.
        waitFor(() -> status.getText().toString().startsWith("Login failed"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void goodLoginOpensHomeForTheAccount() throws Exception {
        // The URL is given with a trailing slash, yet the stored portal checked below equals the
        // server URL without it.
        fillLogin("Home", server.url() + "/", "alice", "secret");
        // The profile preference is written on success, so its presence marks when the home intent
        // can be read.
        waitFor(() -> prefs.contains("xciptv_profile"));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(CategoriesActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Home", prefs.getString("xciptv_profile", null));
        assertEquals("2030-01-01", prefs.getString("exp_date", null));

        // Clearing the current profile means home must load the account from what login stored.
        Config.currentProfile = "";
        CategoriesActivity activity = Robolectric.buildActivity(CategoriesActivity.class, home).setup().get();
        assertEquals("alice", Encrypt.decrypt(Config.accountUsername));
        assertEquals(server.url(), Encrypt.decrypt(Config.accountPortal));
        assertEquals("Expire: 01 Jan 2030", ((TextView) activity.findViewById(R.id.txt_expire)).getText().toString());
    }

    @Test
    public void homeButtonsFollowTheMatchedPortalsFlags() {
        addAccount("Home", "alice", "secret");
        // Portal 2 matches the server, so its flags apply: live and multiscreen are off. The plain
        // btn_live value of Yes does not count.
        prefs.edit().putString("portal2", server.url()).putString("btn_live2", "No").putString("ms2", "no")
                .putString("btn_live", "Yes").commit();
        CategoriesActivity home = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        // The matched portal is recorded as the index string "2".
        assertEquals("2", Config.portalIndex);
        assertEquals(View.GONE, home.findViewById(R.id.btn_tv_ct).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.btn_multiscreen).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_epg_ct).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_favorites).getVisibility());
    }

    @Test
    public void homeChannelListLeavesOutLockedCategoryWhileLocked() throws Exception {
        String accountId = addAccount("Home", "alice", "secret");
        fillLists();
        // Locks category 1 of type TV for this account, but the lock takes effect only while
        // pc_lock is "yes".
        new ParentalControlDatabase(app).setLockStatus("1", "TV", accountId, "yes");
        prefs.edit().putString("pc_lock", "yes").commit();
        Robolectric.buildActivity(CategoriesActivity.class).setup();
        // Four stored channels minus the locked category leaves two, so that category held two
        // channels.
        waitFor(() -> Config.channelsJson.length() == 2);
        assertEquals("Sports HD", Config.channelsJson.getJSONObject(0).getString("name"));

        // With the lock off, home lists every stored channel again.
        prefs.edit().putString("pc_lock", "no").commit();
        Robolectric.buildActivity(CategoriesActivity.class).setup();
        waitFor(() -> Config.channelsJson.length() == new ChannelDatabase(app).getChannelCount());
    }
}
