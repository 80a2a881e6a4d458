/*
 * Lists every stored account as its profile name and decrypted username, and on a tap starts a
 * login task with that account's decrypted server URL, username and password. The row list is
 * built in the same order as accounts, so a list position indexes both.
 */
package com.synolix.thegoattv;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.thegoattv.database.AccountDatabase;
import com.synolix.thegoattv.encryption.Encrypt;
import com.synolix.thegoattv.model.Account;

import java.util.ArrayList;

/** The stored accounts; choosing one logs in to it again and reopens home for it. */
public class UsersHistoryActivity extends Activity {
    Context context = this;
    /**
     * Kept as a field so the click listener can map a position back to the full account, including
     * its encrypted credentials.
     */
    ArrayList<Account> accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_history);
        accounts = new AccountDatabase(context).getAccounts();
        ArrayList<String> rows = new ArrayList<>();
        for (Account account : accounts) {
            // Encrypt.decrypt yields an empty string for a value it cannot read, so such a row
            // shows only the profile and the dash.
            rows.add(account.getProfile() + " - " + Encrypt.decrypt(account.getUsername()));
        }
        ListView listView = findViewById(R.id.listview_accounts);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Account account = accounts.get(position);
                // The status text view is looked up on each tap. The portal field is not passed
                // on, only the profile and the three decrypted values.
                new LoginActivity.LoginTask(UsersHistoryActivity.this, (TextView) findViewById(R.id.txt_login_status), account.getProfile(),
                        Encrypt.decrypt(account.getServerUrl()), Encrypt.decrypt(account.getUsername()), Encrypt.decrypt(account.getPassword())).execute();
            }
        });
    }
}
