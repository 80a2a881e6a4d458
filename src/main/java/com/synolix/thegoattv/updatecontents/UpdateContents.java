/*
 * Runs the content download off the UI thread. onCreate loads the selected profile's account and
 * the channel database, and DownloadTask walks six API calls and then the guide file.
 * onProgressUpdate names each step on screen, and onPostExecute saves the times and schedules
 * EPGJobService. The tables are written only from the background task, and the screen closes
 * itself when it is done.
 */
package com.synolix.thegoattv.updatecontents;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.synolix.thegoattv.R;
import com.synolix.thegoattv.database.AccountDatabase;
import com.synolix.thegoattv.database.ChannelDatabase;
import com.synolix.thegoattv.encryption.Encrypt;
import com.synolix.thegoattv.model.Account;
import com.synolix.thegoattv.services.EPGJobService;
import com.synolix.thegoattv.util.Config;
import com.synolix.thegoattv.util.FileUtils;
import com.synolix.thegoattv.util.HttpFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Downloads the current account's live streams, movies and series with their categories, then the
 * XMLTV guide, showing which step runs. A failed step is logged and the next one still runs. At
 * the end it records the download times, lowers the forced-update flag of a new login or account
 * switch, schedules the background refresh and returns.
 */
public class UpdateContents extends Activity {
    TextView statusText;
    Account account;
    ChannelDatabase channelDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        statusText = findViewById(R.id.txt_status);
        account = new AccountDatabase(this).getAccount(Config.currentProfile);
        channelDatabase = new ChannelDatabase(this);
        new DownloadTask().execute();
    }

    private class DownloadTask extends AsyncTask<Void, String, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The account's stored address and login are encrypted, so they are decrypted here;
            // Uri.encode keeps characters such as & or spaces in a username or password from
            // breaking the query string.
            String server = Encrypt.decrypt(account.getServerUrl());
            String credentials = "username=" + Uri.encode(Encrypt.decrypt(account.getUsername())) + "&password=" + Uri.encode(Encrypt.decrypt(account.getPassword()));
            // A value of "no" means no separate server, so movies and series fall back to the
            // account's own address.
            String vod = !Config.vodServerUrl.equals("no") ? Config.vodServerUrl : server;
            String series = !Config.seriesServerUrl.equals("no") ? Config.seriesServerUrl : server;
            // Each row is label, server, action; the row's index picks the branch in the switch
            // below, so reordering rows needs the cases changed to match.
            String[][] steps = {{"live TV", server, "get_live_streams"}, {"live TV categories", server, "get_live_categories"},
                    {"movies", vod, "get_vod_streams"}, {"movie categories", vod, "get_vod_categories"},
                    {"series", series, "get_series"}, {"series categories", series, "get_series_categories"}};
            for (int i = 0; i < steps.length; i++) {
                publishProgress(steps[i][0]);
                try {
                    // A failed request gives "" from HttpFetcher, which JSONArray rejects with a
                    // JSONException, so the step is logged and the tables keep their old rows,
                    // because clearing only follows a successful parse.
                    JSONArray items = new JSONArray(new HttpFetcher().fetch(steps[i][1] + "/player_api.php?" + credentials + "&action=" + steps[i][2]));
                    switch (i) {
                        case 0: channelDatabase.clearChannels(); channelDatabase.addChannels(items); break;
                        case 1: channelDatabase.addTvCategories(items); break;
                        case 2: channelDatabase.clearVod(); channelDatabase.addVodStreams(items); break;
                        case 3: channelDatabase.addVodCategories(items); break;
                        case 4: channelDatabase.clearSeries(); channelDatabase.addSeries(items); break;
                        default: channelDatabase.addSeriesCategories(items);
                    }
                } catch (JSONException e) {
                    FileUtils.writeLog("UpdateContents " + steps[i][2] + " - " + e.toString());
                }
            }
            publishProgress("programme guide");
            try (InputStream in = new URL(server + "/xmltv.php?" + credentials).openStream()) {
                // The parent folder is created first because Files.copy does not create
                // directories.
                Config.epgFile().getParentFile().mkdirs();
                Files.copy(in, Config.epgFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
                // The guide table is refilled from the new file when the guide is next opened.
                channelDatabase.clearEpg();
            } catch (IOException e) {
                // When the guide download fails, clearEpg is not reached, so the guide table is
                // left as it was.
                FileUtils.writeLog("UpdateContents xmltv - " + e.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... step) {
            statusText.setText("Downloading " + step[0] + "...");
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs even when steps failed, so the stored times mark the last attempt, not the last
            // success.
            String now = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
            // commit writes synchronously, so the values are stored before finish() closes the
            // screen.
            getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("tvvodseries_dl_time", now).putString("epg_dl_time", now)
                    .putString("epg_manual_download", "yes").commit();
            Config.forceContentUpdate = "no";
            JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            // Job id 1 with a period of 3,600,000 ms (one hour); scheduling the same id again
            // replaces the earlier job, so each update leaves one periodic job.
            scheduler.schedule(new JobInfo.Builder(1, new ComponentName(UpdateContents.this, EPGJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(3600000L).build());
            finish();
        }
    }
}
