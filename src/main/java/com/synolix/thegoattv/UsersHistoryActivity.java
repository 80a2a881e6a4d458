package com.synolix.thegoattv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.synolix.thegoattv.database.AccountDatabase;
import com.synolix.thegoattv.encryption.Encrypt;
import com.synolix.thegoattv.model.Account;
import com.synolix.thegoattv.util.Config;

import java.util.ArrayList;

/** The stored accounts; choosing one selects it and reopens home for it. */
public class UsersHistoryActivity extends Activity {
    Context context = this;
    ArrayList<Account> accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_history);
        accounts = new AccountDatabase(context).getAccounts();
        ArrayList<String> rows = new ArrayList<>();
        for (Account account : accounts) {
            rows.add(account.getProfile() + " - " + Encrypt.decrypt(account.getUsername()));
        }
        ListView listView = findViewById(R.id.listview_accounts);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Config.currentProfile = accounts.get(position).getProfile();
                getSharedPreferences(Config.PREFS_NAME, 0).edit().putString("xciptv_profile", Config.currentProfile).commit();
                sendBroadcast(new Intent("finish_alert"));
                startActivity(new Intent(context, CategoriesActivity.class));
                finish();
            }
        });
    }
}
