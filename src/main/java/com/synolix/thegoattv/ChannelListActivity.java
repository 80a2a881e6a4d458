/*
 * Runs a two-pane browser driven by background tasks. onCreate derives the database kind and lock
 * type, and LoadCategoriesTask fills the left list and starts LoadChannelsTask for the first
 * category. A category click changes categoryId and reloads the right list, and an item click goes
 * through choose, which either starts PlayStreamEPGActivity or fetches episodes or past programmes
 * into the same list. listMode records which of these is shown, so choose reads the row maps
 * correctly. Config static fields carry the highlight position and JSON copies of both lists to
 * other code.
 */
package com.synolix.thegoattv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.synolix.thegoattv.database.AccountDatabase;
import com.synolix.thegoattv.database.ChannelDatabase;
import com.synolix.thegoattv.database.ParentalControlDatabase;
import com.synolix.thegoattv.encryption.Encrypt;
import com.synolix.thegoattv.model.Account;
import com.synolix.thegoattv.model.Category;
import com.synolix.thegoattv.model.LiveStream;
import com.synolix.thegoattv.util.Config;
import com.synolix.thegoattv.util.FileUtils;
import com.synolix.thegoattv.util.HttpFetcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Categories on the left, items on the right, for Config.contentType (TV, RADIO, CATCHUP, VOD,
 * SERIES) or, with the extra forFavorNot "yes", the favourite channels. A series lists its
 * episodes and a catch-up channel its past programmes before anything plays.
 */
public class ChannelListActivity extends Activity {
    /**
     * Keys copied from every LiveStream into its row map; choose and MultiScreenActivityEXO later
     * look up stream_id, direct_source, container_extension, epg_channel_id and series_id by these
     * names.
     */
    private static final String[] KEYS = {"num", "name", "stream_type", "stream_id", "series_id", "epg_channel_id", "category_id",
            "tv_archive", "tv_archive_duration", "direct_source", "container_extension"};

    Context context = this;
    SharedPreferences preferences;
    ListView categoryListView, channelListView;
    ProgressBar progressBar;
    ChannelDatabase channelDatabase;
    ParentalControlDatabase parentalControlDatabase;
    Account account;
    ArrayList<HashMap<String, String>> categoryMaps, channelMaps;
    /**
     * categoryId "99999" is the favourites pseudo-category built by LoadCategoriesTask; "0" stays
     * until a category is chosen.
     */
    private String forFavorNot, kind, lockType, categoryId = "0";
    /** What the right-hand list shows: "items", "episodes" or "programmes". */
    private String listMode = "items";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_picker);
        preferences = context.getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE);
        channelDatabase = new ChannelDatabase(context);
        parentalControlDatabase = new ParentalControlDatabase(context);
        account = new AccountDatabase(context).getAccount(Config.currentProfile);
        categoryListView = findViewById(R.id.listViewCat);
        channelListView = findViewById(R.id.listViewChVod);
        progressBar = findViewById(R.id.progress_bar);

        // A missing extra means the normal lists rather than favourites.
        forFavorNot = getIntent().getStringExtra("forFavorNot") == null ? "no" : getIntent().getStringExtra("forFavorNot");
        // kind selects what ChannelDatabase reads: VOD reads movies, SERIES reads series, and TV,
        // RADIO and CATCHUP all read live streams, which accepts then splits by stream type or
        // archive flag.
        kind = Config.contentType.equals("VOD") ? "movie" : Config.contentType.equals("SERIES") ? "series" : "live";
        // lockType is the type parental locks are stored under, so radio and catch-up categories
        // share the TV locks.
        lockType = Config.contentType.equals("VOD") ? "VOD" : Config.contentType.equals("SERIES") ? "SERIES" : "TV";
        // Favourites are always treated as live channels, whatever Config.contentType says.
        if (forFavorNot.equals("yes")) {
            kind = "live";
            lockType = "TV";
        }

        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The shared position drives CategoryAdapter's highlight, and invalidateViews
                // redraws the rows so the blue bar moves.
                Config.selectedCategoryPosition = position;
                categoryListView.invalidateViews();
                // LoadChannelsTask reads categoryId in the background, so it must be set before
                // execute.
                categoryId = categoryMaps.get(position).get("category_id");
                new LoadChannelsTask().execute();
            }
        });
        channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // channelMaps is whichever list is currently shown (items, episodes or
                // programmes), so the position indexes the rows the user sees.
                choose(channelMaps.get(position));
            }
        });
        channelListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Favourites apply only to live channels in the item list; returning false leaves
                // the long press unhandled.
                if (!listMode.equals("items") || !kind.equals("live")) {
                    return false;
                }
                // The result is read as added (true) or removed (false) for the message.
                boolean added = channelDatabase.toggleFavorite(account.getId(), channelMaps.get(position).get("stream_id"));
                Toast.makeText(context, added ? "Added to favourites" : "Removed from favourites", Toast.LENGTH_SHORT).show();
                // In the favourites list a removed channel must disappear, so that list is
                // reloaded; other lists look the same after a toggle.
                if (categoryId.equals("99999")) {
                    new LoadChannelsTask().execute();
                }
                return true;
            }
        });
        // Categories load first, and their onPostExecute starts the first channel load.
        new LoadCategoriesTask().execute();
    }

    /**
     * A category is hidden only while the global lock is on and this account has locked it for
     * lockType; with the lock off everything shows.
     */
    private boolean locked(String streamCategoryId) {
        return Config.parentalLockState.equals("locked")
                && parentalControlDatabase.getLockStatus(streamCategoryId, lockType, account.getId()).equals("yes");
    }

    private class LoadCategoriesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread and replaces categoryMaps before onPostExecute hands it to
            // the adapter.
            categoryMaps = new ArrayList<>();
            if (forFavorNot.equals("yes")) {
                // The favourites screen gets a single pseudo-category with id 99999, which
                // LoadChannelsTask and accepts treat as the favourites list.
                HashMap<String, String> map = new HashMap<>();
                map.put("category_id", "99999");
                map.put("category_name", context.getString(R.string.xc_favorites));
                categoryMaps.add(map);
            } else {
                for (Category category : channelDatabase.getCategories(kind)) {
                    if (!locked(category.getCategoryId())) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("category_id", category.getCategoryId());
                        map.put("category_name", category.getCategoryName());
                        map.put("parent_id", category.getParentId());
                        categoryMaps.add(map);
                    }
                }
            }
            // A JSON copy of the visible categories is kept in Config.categoriesJson.
            Config.categoriesJson = new JSONArray(categoryMaps);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A fresh category list always starts with its first row highlighted and loaded.
            Config.selectedCategoryPosition = 0;
            categoryListView.setAdapter(new CategoryAdapter(context, categoryMaps));
            if (!categoryMaps.isEmpty()) {
                categoryId = categoryMaps.get(0).get("category_id");
                Config.selectedCategoryName = categoryMaps.get(0).get("category_name");
                new LoadChannelsTask().execute();
            } else {
                // When there are no visible categories, for instance when all are locked, no
                // channel load starts, so the spinner is hidden here.
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /** Whether the item belongs to the list of the current content type. */
    private boolean accepts(LiveStream stream) {
        // Favourites and movie or series lists are taken whole; only live streams are split among
        // TV, radio and catch-up.
        if (categoryId.equals("99999") || !kind.equals("live")) {
            return true;
        }
        if (Config.contentType.equals("RADIO")) {
            // Any stream_type containing "radio" in any letter case passes for RADIO.
            return stream.getStreamType().toLowerCase().contains("radio");
        }
        if (Config.contentType.equals("CATCHUP")) {
            // Catch-up lists only channels whose tv_archive is exactly "1".
            return stream.getTvArchive().equals("1");
        }
        // TV keeps only types containing "live", so radio streams drop out of it.
        return stream.getStreamType().toLowerCase().contains("live");
    }

    public class LoadChannelsTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
            ArrayList<HashMap<String, String>> maps = new ArrayList<>();
            // Favourites come from this account's saved list; otherwise the streams of kind in
            // categoryId, both in ascending order.
            ArrayList<LiveStream> streams = categoryId.equals("99999") ? channelDatabase.getFavorites("ASC", account.getId())
                    : channelDatabase.getStreams(kind, categoryId, "ASC");
            for (LiveStream stream : streams) {
                // Each stream's own category is checked again. This matters for favourites, whose
                // streams come from many categories.
                if (!locked(stream.getCategoryId()) && accepts(stream)) {
                    HashMap<String, String> map = new HashMap<>();
                    for (String key : KEYS) {
                        map.put(key, stream.get(key));
                    }
                    maps.add(map);
                }
            }
            // Config.channelsJson always holds the last filtered item list; MultiScreenActivityEXO
            // builds its channel picker from it.
            Config.channelsJson = new JSONArray(maps);
            return maps;
        }

        /** The list is handed over here, on the main thread, so clicks index the rows shown. */
        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> maps) {
            show("items", maps);
            // Scrolls to the row stored in Config.listPosition, which this class never changes.
            channelListView.setSelection(Config.listPosition);
        }
    }

    private void show(String mode, ArrayList<HashMap<String, String>> items) {
        // listMode decides how choose reads a click, so it changes together with channelMaps and
        // the adapter.
        listMode = mode;
        channelMaps = items;
        progressBar.setVisibility(View.INVISIBLE);
        channelListView.setAdapter(new ChannelAdapter(context, items));
    }

    private void choose(HashMap<String, String> item) {
        // listMode is checked before kind because episode and programme rows carry id or url
        // rather than stream_id, whatever the content type.
        if (listMode.equals("episodes")) {
            play(item.get("name"), Config.buildStreamUrl(account, "series", item.get("id"), item.get("container_extension")), "SERIES");
        } else if (listMode.equals("programmes")) {
            play(item.get("name"), item.get("url"), "CATCHUP");
        } else if (kind.equals("series")) {
            // A series row opens its episode list instead of playing.
            new EpisodesTask().execute(item.get("series_id"));
        } else if (kind.equals("movie")) {
            play(item.get("name"), Config.buildStreamUrl(account, "movie", item.get("stream_id"), item.get("container_extension")), "VOD");
        } else if (Config.contentType.equals("CATCHUP") && !categoryId.equals("99999")) {
            new ProgrammesTask().execute(item);
        } else {
            // Live playback builds its URL from the stream id, the direct source and the stored
            // streamFormat, which is null when unset.
            play(item.get("name"), Config.liveUrl(account, item.get("stream_id"), item.get("direct_source"),
                    preferences.getString("streamFormat", null)), "TV");
        }
    }

    private void play(String name, String url, String streamType) {
        // PlayStreamEPGActivity reads Config.streamType to pick its player, so it must be set
        // before the activity starts.
        Config.streamType = streamType;
        Intent intent = new Intent(context, PlayStreamEPGActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("streamurl", url);
        startActivity(intent);
    }

    /** The episodes of a series, from get_series_info, season by season. */
    private class EpisodesTask extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {
        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(String... seriesId) {
            ArrayList<HashMap<String, String>> episodes = new ArrayList<>();
            // A configured series server overrides the account's own server; the value "no" means
            // none is configured.
            String server = !Config.seriesServerUrl.equals("no") ? Config.seriesServerUrl : Encrypt.decrypt(account.getServerUrl());
            // Username and password are URL-encoded so that characters such as & or spaces don't
            // break the query.
            String answer = new HttpFetcher().fetch(server + "/player_api.php?username=" + Uri.encode(Encrypt.decrypt(account.getUsername())) + "&password="
                    + Uri.encode(Encrypt.decrypt(account.getPassword())) + "&action=get_series_info&series_id=" + seriesId[0]);
            try {
                // episodes is an object keyed by season, each key holding an array of that
                // season's episodes.
                JSONObject seasons = new JSONObject(answer).getJSONObject("episodes");
                for (Iterator<String> it = seasons.keys(); it.hasNext(); ) {
                    String season = it.next();
                    JSONArray list = seasons.getJSONArray(season);
                    for (int i = 0; i < list.length(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        // Season "2", episode_num "5" and title "Pilot" give "S2 E5 Pilot";
                        // optString yields empty text for missing fields.
                        map.put("name", "S" + season + " E" + list.getJSONObject(i).optString("episode_num") + " " + list.getJSONObject(i).optString("title"));
                        map.put("id", list.getJSONObject(i).optString("id"));
                        map.put("container_extension", list.getJSONObject(i).optString("container_extension"));
                        episodes.add(map);
                    }
                }
            } catch (JSONException e) {
                // A failed or malformed answer is logged, and the episodes gathered so far,
                // possibly none, are still shown.
                FileUtils.writeLog("ChannelListActivity get_series_info - " + e.toString());
            }
            return episodes;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> episodes) {
            show("episodes", episodes);
        }
    }

    /** The channel's programmes that have ended, each with its timeshift URL. */
    private class ProgrammesTask extends AsyncTask<HashMap<String, String>, Void, ArrayList<HashMap<String, String>>> {
        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(HashMap<String, String>... channel) {
            ArrayList<HashMap<String, String>> programmes = new ArrayList<>();
            // Timeshift URLs carry the start time in UTC in yyyy-MM-dd:HH-mm form.
            SimpleDateFormat urlTime = new SimpleDateFormat("yyyy-MM-dd:HH-mm");
            urlTime.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // The guide is loaded from Config.epgFile() only when it is empty; a failure is
                // logged and whatever the database already holds is used.
                channelDatabase.loadEpgIfEmpty(Config.epgFile());
            } catch (Exception e) {
                FileUtils.writeLog("ChannelListActivity guide - " + e.toString());
            }
            for (HashMap<String, String> programme : channelDatabase.getEpg(channel[0].get("epg_channel_id"))) {
                // start and stop are epoch milliseconds, compared with the current time and also
                // turned into minutes below.
                long start = Long.parseLong(programme.get("start"));
                long stop = Long.parseLong(programme.get("stop"));
                // Only programmes that are already over are offered; running and upcoming ones are
                // skipped.
                if (stop < System.currentTimeMillis()) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("name", Config.shiftedTime(context, start, "dd/MM HH:mm") + "  " + programme.get("title"));
                    // The path is server/timeshift/user/password/minutes/UTC start/stream id.ts; a
                    // programme that stops 5,400,000 ms after it starts gives 90 minutes.
                    map.put("url", Encrypt.decrypt(account.getServerUrl()) + "/timeshift/" + Encrypt.decrypt(account.getUsername()) + "/"
                            + Encrypt.decrypt(account.getPassword()) + "/" + (stop - start) / 60000 + "/"
                            + urlTime.format(new Date(start)) + "/" + channel[0].get("stream_id") + ".ts");
                    programmes.add(map);
                }
            }
            return programmes;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> programmes) {
            // Clicking one of these rows then plays its url as CATCHUP.
            show("programmes", programmes);
        }
    }
}
