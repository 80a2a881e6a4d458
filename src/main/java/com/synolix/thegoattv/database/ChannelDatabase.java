/*
 * Stores the provider's downloaded lists in one SQLite file: streams and categories share tables
 * told apart by a kind column, favourites link an account to a stream id, and the guide holds one
 * row per programme. Stream rows keep the full source JSON, and every stream read rebuilds
 * LiveStream objects from it, while the other columns serve filtering and ordering. Category loads
 * replace the old rows of their kind, but stream loads only append, so a caller clears a kind
 * before adding it again.
 */
package com.synolix.thegoattv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import com.synolix.thegoattv.model.Category;
import com.synolix.thegoattv.model.LiveStream;
import com.synolix.thegoattv.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The downloaded lists: streams and categories of kind "live", "movie" and "series", the
 * favourites of each account, and the guide table filled from the XMLTV file.
 */
public class ChannelDatabase extends SQLiteOpenHelper {

    public ChannelDatabase(Context context) {
        super(context, "channels.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // num gives the display order and stream_id is the favourites join key; json holds the
        // whole item as received.
        db.execSQL("CREATE TABLE streams (kind TEXT, category_id TEXT, num INTEGER, name TEXT, stream_id TEXT, json TEXT)");
        db.execSQL("CREATE TABLE categories (kind TEXT, category_id TEXT, category_name TEXT, parent_id TEXT)");
        // The composite key lets each account mark a stream only once, which toggleFavorite relies
        // on.
        db.execSQL("CREATE TABLE favorites (account_id TEXT, stream_id TEXT, PRIMARY KEY (account_id, stream_id))");
        db.execSQL("CREATE TABLE epg (channel_id TEXT, start INTEGER, stop INTEGER, title TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The public add and clear methods fix the kind string, so through them only live, movie and
     * series reach the tables.
     */
    public void addChannels(JSONArray items) throws JSONException { addStreams("live", items); }
    public void addVodStreams(JSONArray items) throws JSONException { addStreams("movie", items); }
    public void addSeries(JSONArray items) throws JSONException { addStreams("series", items); }
    public void addTvCategories(JSONArray items) throws JSONException { addCategories("live", items); }
    public void addVodCategories(JSONArray items) throws JSONException { addCategories("movie", items); }
    public void addSeriesCategories(JSONArray items) throws JSONException { addCategories("series", items); }
    public void clearChannels() { clear("live"); }
    public void clearVod() { clear("movie"); }
    public void clearSeries() { clear("series"); }

    public void clearEpg() {
        getWritableDatabase().delete("epg", null, null);
    }

    /**
     * Only streams are removed. Categories of the kind stay until addCategories replaces them, and
     * favourites are kept.
     */
    private void clear(String kind) {
        getWritableDatabase().delete("streams", "kind = ?", new String[]{kind});
    }

    /**
     * All inserts run in one transaction, so a JSONException from a non-object element ends it
     * without success and none of the batch is kept.
     */
    private void addStreams(String kind, JSONArray items) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("kind", kind);
                values.put("category_id", item.optString("category_id"));
                // A missing num falls back to the 1-based position, so the third item without one
                // gets 3.
                values.put("num", item.optInt("num", i + 1));
                values.put("name", item.optString("name"));
                // Series items carry series_id instead of stream_id. Storing it in the same column
                // lets them be looked up the same way.
                values.put("stream_id", item.has("series_id") ? item.optString("series_id") : item.optString("stream_id"));
                values.put("json", item.toString());
                db.insert("streams", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Replaces the categories of the kind. */
    private void addCategories(String kind, JSONArray items) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete runs inside the transaction, so a failed load leaves the previous
            // categories in place.
            db.delete("categories", "kind = ?", new String[]{kind});
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("kind", kind);
                values.put("category_id", item.optString("category_id"));
                values.put("category_name", item.optString("category_name"));
                values.put("parent_id", item.optString("parent_id", "0"));
                db.insert("categories", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public int getChannelCount() {
        // Counts live streams only; movie and series rows are not included.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM streams WHERE kind = 'live'", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    public ArrayList<LiveStream> getChannels(String type, String categoryId, String sortOrder) {
        return getStreams("live", categoryId, sortOrder);
    }

    public ArrayList<LiveStream> getLiveStreams(String sortOrder, String accountId) {
        return getStreams("live", null, sortOrder);
    }

    /** The streams of a kind, of one category or of all when categoryId is null, by number. */
    public ArrayList<LiveStream> getStreams(String kind, String categoryId, String sortOrder) {
        // With categoryId "7" the clause becomes "kind = ? AND category_id = ?" with args {kind,
        // "7"}. Only the sort direction is concatenated, and order() limits it to ASC or DESC.
        String where = categoryId == null ? "kind = ?" : "kind = ? AND category_id = ?";
        String[] args = categoryId == null ? new String[]{kind} : new String[]{kind, categoryId};
        return streams("SELECT json FROM streams WHERE " + where + " ORDER BY num " + order(sortOrder), args);
    }

    public ArrayList<Category> getLiveCategories() {
        return getCategories("live");
    }

    public ArrayList<Category> getCategories(String kind) {
        ArrayList<Category> categories = new ArrayList<>();
        // rowid follows insertion, so categories come back in the order the last addCategories
        // received them.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT category_id, category_name, parent_id FROM categories WHERE kind = ? ORDER BY rowid",
                new String[]{kind})) {
            while (c.moveToNext()) {
                categories.add(new Category(c.getString(0), c.getString(1), c.getString(2)));
            }
        }
        return categories;
    }

    public String favoritesExist(String accountId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM favorites WHERE account_id = ?", new String[]{accountId})) {
            // One favourite row is enough for "yes".
            return c.moveToFirst() ? "yes" : "no";
        }
    }

    public ArrayList<LiveStream> getFavorites(String sortOrder, String accountId) {
        // The join keeps only the live streams the account has marked, ordered by their num like
        // the other lists.
        return streams("SELECT s.json FROM streams s JOIN favorites f ON f.stream_id = s.stream_id WHERE s.kind = 'live' AND f.account_id = ? ORDER BY s.num "
                + order(sortOrder), new String[]{accountId});
    }

    /** Adds the live stream to the account's favourites, or removes it; true when it was added. */
    public boolean toggleFavorite(String accountId, String streamId) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {accountId, streamId};
        // Deleting first decides the direction. A removed row means the stream was a favourite, so
        // it is now off and false comes back; otherwise the stream is inserted and true comes
        // back.
        if (db.delete("favorites", "account_id = ? AND stream_id = ?", args) > 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("stream_id", streamId);
        db.insert("favorites", null, values);
        return true;
    }

    /**
     * Each row's json column is parsed back into a LiveStream. The try spans the whole loop, so a
     * row that fails to parse stops reading and only the streams read before it are returned.
     */
    private ArrayList<LiveStream> streams(String sql, String[] args) {
        ArrayList<LiveStream> streams = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                streams.add(new LiveStream(new JSONObject(c.getString(0))));
            }
        } catch (JSONException e) {
            FileUtils.writeLog("ChannelDatabase streams - " + e.toString());
        }
        return streams;
    }

    private static String order(String sortOrder) {
        // Anything but exactly "DESC", including null or "desc", gives ascending order.
        return "DESC".equals(sortOrder) ? "DESC" : "ASC";
    }

    public int getEpgCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM epg", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Fills the guide table from an XMLTV file: channel, start, stop and title of each programme. */
    public void loadEpg(File file) throws IOException, XmlPullParserException {
        // The pattern expects XMLTV times as fourteen digits, a space and a numeric zone offset.
        // The offset fixes the instant, so the device zone does not change the stored
        // milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // The transaction wraps the whole file, so any parse or read failure ends it without
        // success and the table keeps none of the file's programmes.
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            // values holds the programme being read. It is null outside a programme element, so
            // title tags found there are ignored.
            ContentValues values = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("programme")) {
                    values = new ContentValues();
                    values.put("channel_id", parser.getAttributeValue(null, "channel"));
                    values.put("start", format.parse(parser.getAttributeValue(null, "start")).getTime());
                    values.put("stop", format.parse(parser.getAttributeValue(null, "stop")).getTime());
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("title") && values != null) {
                    // nextText reads the text and moves to the title end tag. A second title
                    // overwrites the first, and a programme without a title is stored with a null
                    // title.
                    values.put("title", parser.nextText());
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("programme")) {
                    // The row is written when the programme element closes, carrying the channel,
                    // times and title gathered since its start tag.
                    db.insert("epg", null, values);
                    values = null;
                }
            }
            db.setTransactionSuccessful();
        } catch (ParseException e) {
            // A bad start or stop value is rethrown as IOException, so callers handle one
            // exception type for unreadable files; the finally block still ends the transaction.
            throw new IOException(e);
        } finally {
            db.endTransaction();
        }
    }

    /** Fills an empty guide table from the file; false when no guide was downloaded. */
    public boolean loadEpgIfEmpty(File file) throws IOException, XmlPullParserException {
        if (!file.exists()) {
            return false;
        }
        // A table that already has rows is kept as it is, so a new file is only read after
        // clearEpg. Once the file exists, true is returned either way.
        if (getEpgCount() == 0) {
            loadEpg(file);
        }
        return true;
    }

    /** The channel's programmes by start time, each with "start" and "stop" in ms and "title". */
    public ArrayList<HashMap<String, String>> getEpg(String channelId) {
        ArrayList<HashMap<String, String>> programmes = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT start, stop, title FROM epg WHERE channel_id = ? ORDER BY start", new String[]{channelId})) {
            while (c.moveToNext()) {
                HashMap<String, String> map = new HashMap<>();
                // Cursor.getString turns the INTEGER times into decimal strings, which callers
                // parse back with Long.parseLong.
                map.put("start", c.getString(0));
                map.put("stop", c.getString(1));
                map.put("title", c.getString(2));
                programmes.add(map);
            }
        }
        return programmes;
    }
}
