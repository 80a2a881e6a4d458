/*
 * Keeps a visibility flag per category, keyed by category name and content type, and reads one
 * flag back, treating a pair with no row as visible.
 */
package com.synolix.thegoattv.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Which categories are shown, by name and content type; a category not stored is shown. */
public class EpgStore extends SQLiteOpenHelper {

    public EpgStore(Context context) {
        super(context, "visibility.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Name and type together form the key, so the same category name can hold its own flag
        // under each content type.
        db.execSQL("CREATE TABLE visibility (name TEXT, type TEXT, visible TEXT, PRIMARY KEY (name, type))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String getVisibility(String categoryName, String type) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT visible FROM visibility WHERE name = ? AND type = ?", new String[]{categoryName, type})) {
            // The stored text is returned as it is; only a missing row falls back to "yes".
            return c.moveToFirst() ? c.getString(0) : "yes";
        }
    }
}
