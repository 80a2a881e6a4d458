/*
 * Holds one row per recording with its title, file path, stream, status, length and date, all as
 * text. Rows are created once, found by status, moved between statuses by id and deleted by id.
 * The id is the autoincrement key given at insert and carried in RecordItem as a string.
 */
package com.synolix.thegoattv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.synolix.thegoattv.model.RecordItem;

import java.util.ArrayList;

/** Scheduled and recorded items; status is "Scheduled", "Recording Now" or "Recorded". */
public class RecordingDatabase extends SQLiteOpenHelper {

    public RecordingDatabase(Context context) {
        super(context, "recordings.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids from being reused after deletes, so an old id a caller still
        // holds never matches a newer recording.
        db.execSQL("CREATE TABLE records (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, path TEXT, stream TEXT, status TEXT, length TEXT, date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addRecording(String path, String title, String stream, String status, String length, String date) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("title", title);
        values.put("stream", stream);
        values.put("status", status);
        values.put("length", length);
        values.put("date", date);
        // The new row's id is not returned; callers learn it from a later read.
        getWritableDatabase().insert("records", null, values);
    }

    public ArrayList<RecordItem> getRecordingsByStatus(String status) {
        ArrayList<RecordItem> items = new ArrayList<>();
        // ORDER BY id lists recordings in creation order. The selected columns follow the
        // RecordItem constructor order, id first.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, title, path, stream, status, length, date FROM records WHERE status = ? ORDER BY id",
                new String[]{status})) {
            while (c.moveToNext()) {
                items.add(new RecordItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6)));
            }
        }
        return items;
    }

    public void updateStatus(String status, String id) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Only the status column changes. An id with no row updates nothing and raises no error.
        getWritableDatabase().update("records", values, "id = ?", new String[]{id});
    }

    public void deleteRecord(String id) {
        getWritableDatabase().delete("records", "id = ?", new String[]{id});
    }
}
