/*
 * Lets the user switch the global lock, toggle per-category locks and change the lock password.
 * The global state is kept both in the pc_lock preference and in Config.parentalLockState, which
 * ChannelListActivity checks. Per-category flags live in ParentalControlDatabase, keyed by
 * category id, lock type and account id. The type buttons set lockType, and showCategories
 * rebuilds the list after every change so the markers stay current.
 */
package com.synolix.thegoattv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.synolix.thegoattv.database.AccountDatabase;
import com.synolix.thegoattv.database.ChannelDatabase;
import com.synolix.thegoattv.database.ParentalControlDatabase;
import com.synolix.thegoattv.model.Account;
import com.synolix.thegoattv.model.Category;
import com.synolix.thegoattv.util.Config;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parental control, opened after the password: the lock on or off, the locked categories of TV,
 * movies and series for the current account, and the password.
 */
public class ParentalControlActivity extends Activity {
    Context context = this;
    SharedPreferences prefs;
    ParentalControlDatabase parentalControlDatabase;
    ChannelDatabase channelDatabase;
    Account account;
    Button lockButton;
    ListView categoryListView;
    ArrayList<Category> categories = new ArrayList<>();
    /**
     * The type whose categories are listed and toggled ("TV", "VOD" or "SERIES"), the same values
     * ChannelListActivity uses for its locks.
     */
    private String lockType = "TV";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parental_control);
        prefs = getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE);
        parentalControlDatabase = new ParentalControlDatabase(context);
        channelDatabase = new ChannelDatabase(context);
        account = new AccountDatabase(context).getAccount(Config.currentProfile);
        lockButton = findViewById(R.id.btn_pc_lock);
        categoryListView = findViewById(R.id.listViewCat);

        showLockState();
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than "locked" counts as off, so a click from it turns the lock
                // on.
                boolean lock = !Config.parentalLockState.equals("locked");
                // Both the preference and Config are updated, so the change is saved and also
                // takes effect at once.
                prefs.edit().putString("pc_lock", lock ? "yes" : "no").commit();
                Config.parentalLockState = lock ? "locked" : "unlokced";
                showLockState();
            }
        });

        String[] types = {"TV", "VOD", "SERIES"};
        int[] buttons = {R.id.btn_pc_tv, R.id.btn_pc_vod, R.id.btn_pc_series};
        // Each button keeps its own type through the final local.
        for (int i = 0; i < 3; i++) {
            final String type = types[i];
            findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lockType = type;
                    showCategories();
                }
            });
        }
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // categories is the list last shown, so the position matches the clicked row.
                String categoryId = categories.get(position).getCategoryId();
                boolean locked = parentalControlDatabase.getLockStatus(categoryId, lockType, account.getId()).equals("yes");
                // Flips "yes" to "no" and anything else to "yes", so a category with no stored
                // status becomes locked.
                parentalControlDatabase.setLockStatus(categoryId, lockType, account.getId(), locked ? "no" : "yes");
                showCategories();
            }
        });
        showCategories();

        final EditText passwordInput = findViewById(R.id.ed_new_password);
        findViewById(R.id.btn_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordInput.getText().toString();
                // An empty password is refused; one made only of spaces is accepted as typed.
                if (TextUtils.isEmpty(password)) {
                    passwordInput.setError(context.getString(R.string.xc_password_empty));
                    return;
                }
                // Saved under the key parental_contorl and copied into Config.parentalPassword for
                // immediate use.
                prefs.edit().putString("parental_contorl", password).commit();
                Config.parentalPassword = password;
                Toast.makeText(context, "Password changed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showLockState() {
        lockButton.setText(Config.parentalLockState.equals("locked") ? "PARENTAL LOCK: ON" : "PARENTAL LOCK: OFF");
    }

    /** The categories of the chosen type, each marked when locked. */
    private void showCategories() {
        // Maps lock types onto ChannelDatabase kinds: VOD to movie, SERIES to series and TV to
        // live.
        categories = channelDatabase.getCategories(lockType.equals("VOD") ? "movie" : lockType.equals("SERIES") ? "series" : "live");
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (Category category : categories) {
            HashMap<String, String> map = new HashMap<>();
            boolean locked = parentalControlDatabase.getLockStatus(category.getCategoryId(), lockType, account.getId()).equals("yes");
            // A locked "Sports" category is shown as "[LOCKED] Sports".
            map.put("category_name", (locked ? "[LOCKED] " : "") + category.getCategoryName());
            rows.add(map);
        }
        // -1 matches no row, so CategoryAdapter highlights nothing on this screen.
        Config.selectedCategoryPosition = -1;
        categoryListView.setAdapter(new CategoryAdapter(context, rows));
    }
}
