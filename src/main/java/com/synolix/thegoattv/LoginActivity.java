/*
 * Collects a profile name, server URL and credentials, checks them against the server's
 * player_api.php in LoginTask, and on acceptance stores the account and the account details from
 * the answer. The button handler only validates and normalises input. LoginTask makes the network
 * call off the main thread and does all storage and navigation in onPostExecute. It is static and
 * takes its activity and status view as arguments, so it holds no reference to this screen's
 * fields.
 */
package com.synolix.thegoattv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.synolix.thegoattv.database.AccountDatabase;
import com.synolix.thegoattv.encryption.Encrypt;
import com.synolix.thegoattv.util.Config;
import com.synolix.thegoattv.util.FileUtils;
import com.synolix.thegoattv.util.HttpFetcher;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher: logs in to the provider's server with a profile name, server URL, username and
 * password. A good login stores the account (encrypted) and the user info, selects the profile
 * and opens the home screen.
 */
public class LoginActivity extends Activity {
    Context context = this;
    EditText profileInput, urlInput, usernameInput, passwordInput;
    TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Loads the shared Config defaults before any later step reads those static fields.
        Config.loadDefaults(context);

        profileInput = findViewById(R.id.ed_profile);
        urlInput = findViewById(R.id.ed_url);
        usernameInput = findViewById(R.id.ed_username);
        passwordInput = findViewById(R.id.ed_password);
        statusText = findViewById(R.id.txt_login_status);
        Button loginButton = findViewById(R.id.btn_login);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at the first blank field, so only that field shows the error; text that is
                // only whitespace counts as blank.
                for (EditText input : new EditText[]{profileInput, urlInput, usernameInput, passwordInput}) {
                    if (TextUtils.isEmpty(input.getText().toString().trim())) {
                        input.setError("This field is required.");
                        return;
                    }
                }
                statusText.setText("Logging in...");
                // Trailing slashes are stripped so that appending "/player_api.php" yields a
                // single slash, and a URL ending in "//" loses both; the password is not trimmed,
                // so spaces around it are kept.
                new LoginTask(LoginActivity.this, statusText, profileInput.getText().toString().trim(), urlInput.getText().toString().trim().replaceAll("/+$", ""),
                        usernameInput.getText().toString().trim(), passwordInput.getText().toString()).execute();
            }
        });
    }

    /**
     * Logs in with the credentials; on success stores the account and its user info, selects the
     * profile, closes the screens open for another account and opens home, which downloads the
     * lists. Also run by UsersHistoryActivity for a stored account.
     */
    static class LoginTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Holding the activity lets the task write preferences, start home and finish the calling
         * screen itself.
         */
        private final Activity activity;
        private final TextView statusText;
        private final String profile, url, username, password;

        LoginTask(Activity activity, TextView statusText, String profile, String url, String username, String password) {
            this.activity = activity;
            this.statusText = statusText;
            this.profile = profile;
            this.url = url;
            this.username = username;
            this.password = password;
        }

        /** The user_info of an accepted login, else null. */
        @Override
        protected JSONObject doInBackground(Void... params) {
            // The credentials are URL-encoded into the query, and the answer is expected as JSON
            // containing a user_info object.
            String answer = new HttpFetcher().fetch(url + "/player_api.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password));
            try {
                JSONObject userInfo = new JSONObject(answer).getJSONObject("user_info");
                // Only auth equal to 1 counts as accepted; a missing auth reads as 0 and fails.
                return userInfo.optInt("auth", 0) == 1 ? userInfo : null;
            } catch (JSONException e) {
                // An unparsable answer, or one without user_info, is logged and treated as a
                // failed login.
                FileUtils.writeLog("LoginActivity - " + e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject userInfo) {
            if (userInfo == null) {
                statusText.setText("Login failed: wrong username, password or server.");
                return;
            }
            // The same encrypted URL is passed for both of the first two URL arguments.
            new AccountDatabase(activity).addAccount(profile, Encrypt.encrypt(url), Encrypt.encrypt(url),
                    Encrypt.encrypt(username), Encrypt.encrypt(password));
            // exp_date comes as Unix seconds, or null for an account that never expires.
            String expiry = userInfo.optString("exp_date", "null");
            // Any value that isn't all digits, JSON null included, is stored as "null"; an
            // all-digit value such as "1700000000" is multiplied by 1000 and formatted as
            // yyyy-MM-dd in the device time zone.
            if (!expiry.matches("\\d+")) {
                expiry = "null";
            } else {
                expiry = new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(expiry) * 1000L));
            }
            // commit writes synchronously, so these values are saved before the next screen
            // starts.
            activity.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("exp_date", expiry)
                    .putString("message", userInfo.optString("message", ""))
                    .putString("is_trial", userInfo.optString("is_trial", "0"))
                    .putString("max_connections", userInfo.optString("max_connections", "0"))
                    .putString("status_acc", userInfo.optString("status", ""))
                    .putString("xciptv_profile", profile).commit();
            Config.currentProfile = profile;
            Config.forceContentUpdate = "yes";
            activity.sendBroadcast(new Intent("finish_alert"));
            activity.startActivity(new Intent(activity, CategoriesActivity.class));
            // The login screen is finished so that Back from home does not return to it.
            activity.finish();
        }
    }
}
