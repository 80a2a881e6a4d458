/*
 * Keeps accounts in a SQLite table where the profile is unique, so saving first tries an update
 * and inserts only when no row matched. Reads go through one query helper that turns each row into
 * an Account in id order, whether it fetches one profile or all of them.
 */
package com.synolix.thegoattv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.synolix.thegoattv.model.Account;

import java.util.ArrayList;

/** Stored accounts, one per profile name; the fields come in encrypted. */
public class AccountDatabase extends SQLiteOpenHelper {

    public AccountDatabase(Context context) {
        super(context, "accounts.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on profile backs the update-then-insert rule in addAccount. The id
        // grows with each insert and sets the read order.
        db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, profile TEXT UNIQUE, portal TEXT, server_url TEXT, username TEXT, password TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Adds the account, or updates the one of the same profile. */
    public void addAccount(String profile, String portal, String serverUrl, String username, String password) {
        ContentValues values = new ContentValues();
        values.put("profile", profile);
        values.put("portal", portal);
        values.put("server_url", serverUrl);
        values.put("username", username);
        values.put("password", password);
        SQLiteDatabase db = getWritableDatabase();
        // update returns the count of changed rows; 0 means the profile is new, so the same values
        // are inserted instead.
        if (db.update("accounts", values, "profile = ?", new String[]{profile}) == 0) {
            db.insert("accounts", null, values);
        }
    }

    /** The account of that profile, or null. */
    public Account getAccount(String profile) {
        ArrayList<Account> accounts = query("profile = ?", new String[]{profile});
        // Profile is unique, so at most one row comes back; an unknown profile gives an empty list
        // and hence null.
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    public ArrayList<Account> getAccounts() {
        return query(null, null);
    }

    /**
     * A null where and null args select all rows. The column order here matches the Account
     * constructor's parameter order, id first.
     */
    private ArrayList<Account> query(String where, String[] args) {
        ArrayList<Account> accounts = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("accounts", new String[]{"id", "profile", "portal", "server_url", "username", "password"},
                where, args, null, null, "id")) {
            while (c.moveToNext()) {
                accounts.add(new Account(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)));
            }
        }
        return accounts;
    }
}
