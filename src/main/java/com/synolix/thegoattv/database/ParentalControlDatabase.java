/*
 * Records a lock flag for each category, content type and account, written as an upsert and read
 * back as stored text.
 */
package com.synolix.thegoattv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Locked categories per content type ("TV", "VOD", "SERIES") and account. */
public class ParentalControlDatabase extends SQLiteOpenHelper {

    public ParentalControlDatabase(Context context) {
        super(context, "parental.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The three-column key keeps one flag per category, type and account, so a lock set for
        // one account does not apply to another.
        db.execSQL("CREATE TABLE locks (category_id TEXT, type TEXT, account_id TEXT, locked TEXT, PRIMARY KEY (category_id, type, account_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** "yes" when the category is locked for the account, else "no". */
    public String getLockStatus(String categoryId, String type, String accountId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT locked FROM locks WHERE category_id = ? AND type = ? AND account_id = ?",
                new String[]{categoryId, type, accountId})) {
            // The flag is returned exactly as setLockStatus last stored it; only an absent row
            // falls back to "no".
            return c.moveToFirst() ? c.getString(0) : "no";
        }
    }

    public void setLockStatus(String categoryId, String type, String accountId, String locked) {
        ContentValues values = new ContentValues();
        values.put("category_id", categoryId);
        values.put("type", type);
        values.put("account_id", accountId);
        values.put("locked", locked);
        // CONFLICT_REPLACE removes an existing row with the same triple and inserts the new one,
        // so setting a category twice leaves one row holding the latest flag.
        getWritableDatabase().insertWithOnConflict("locks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
