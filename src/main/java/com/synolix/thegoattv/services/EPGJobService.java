/*
 * Refreshes the stored live, VOD and series catalogs for the current account profile, then saves
 * the programme guide from xmltv.php to a local epg.xml, all run as a scheduled job. onStartJob
 * hands the work to a new thread. There, runEpgSchedule checks its preconditions and, when they
 * hold, starts the first of seven AsyncTasks. Each task fetches one player_api.php action, stores
 * the parsed JSON array through ChannelDatabase and starts the next task from its onPostExecute.
 * Config.processRunning is 1 while the chain runs, and the download times the chain writes to
 * shared preferences decide whether the next run fetches again.
 */
package com.synolix.thegoattv.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.synolix.thegoattv.model.Account;
import com.synolix.thegoattv.database.AccountDatabase;
import com.synolix.thegoattv.database.ChannelDatabase;
import com.synolix.thegoattv.encryption.Encrypt;
import com.synolix.thegoattv.util.Config;
import com.synolix.thegoattv.util.HttpFetcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One instance carries the flags, preferences, account and databases that runEpgSchedule sets up
 * and that the inner task classes read through the outer instance.
 */
public class EPGJobService extends JobService {

    /**
     * Built with the service as its Context when the instance is constructed; only the account for
     * Config.currentProfile is read from it, in runEpgSchedule.
     */
    AccountDatabase accountRepository = new AccountDatabase(this);
    /**
     * Assigned in runEpgSchedule before any task starts; every task reads its server URL and
     * credentials from it, so the tasks depend on that assignment having happened.
     */
    Account account;
    /**
     * Receives every write in the chain: channels, TV categories, VOD streams and categories,
     * series and series categories, and the guide clear.
     */
    ChannelDatabase channelDatabase = new ChannelDatabase(this);
    SharedPreferences prefs;
    /**
     * Recreated at each use with the pattern MM/dd/yyyy HH:mm:ss, the same pattern every stored
     * download time is written and parsed with, so the strings round-trip.
     */
    SimpleDateFormat dateFormat;
    private String downloadTime;
    /**
     * startedFlag is true from onStartJob until runEpgSchedule reaches its end, and onStopJob
     * returns it as the reschedule answer; stoppedFlag is set only by onStopJob and read once,
     * before the chain starts.
     */
    boolean startedFlag = false, stoppedFlag = false;
    /**
     * Static, so one copy is shared by every instance and all inner tasks; each task reassigns
     * itemMaps and jsonArray at the start of doInBackground, leaving jsonArray with the last
     * parsed response.
     */
    static ArrayList<HashMap<String, String>> itemMaps;
    static JSONArray jsonArray;
    /**
     * Both reset to empty arrays at the start of the guide download.
     */
    static JSONArray epgArray;
    static JSONArray xmlArray;

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("XCIPTV_TAG", "Schedule Job started");
        startedFlag = true;
        startWorker(params);
        return startedFlag;
    }

    private void startWorker(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runEpgSchedule(params);
            }
        }).start();
    }

    /**
     * The chain starts only when at least one channel is stored, onStopJob has not been called,
     * Config.processRunning is 0 and the preference epg_manual_download exists; then it runs when
     * epg_dl_time is missing or more than six hours old. jobFinished is called with false right
     * after execute() returns, so the job is reported done while the tasks still run on their own.
     */
    private void runEpgSchedule(JobParameters params) {
        // The tasks write their download times later through this same prefs field.
        prefs = getSharedPreferences(Config.packageName, Context.MODE_PRIVATE);
        account = accountRepository.getAccount(Config.currentProfile);
        // With no stored channels the job logs and ends without fetching anything.
        if (channelDatabase.getChannelCount() > 0) {
            if(stoppedFlag){
                return;
            }
            // A run already flagged through the shared Config.processRunning blocks this one.
            if (Config.processRunning == 0) {
                if (prefs.contains("epg_manual_download")) {
                    int hours = 0;
                    // Hours between the stored epg_dl_time and now; now is formatted and parsed
                    // back so both dates have whole-second precision. If parsing fails, hours
                    // stays 0 and the run is skipped as recent.
                    if (prefs.contains("epg_dl_time")) {
                        try {
                            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                            downloadTime = dateFormat.format(new Date());
                            Date d1 = dateFormat.parse(downloadTime);
                            Date d2 = dateFormat.parse(prefs.getString("epg_dl_time", null));
                            hours = Config.hoursBetween(d2, d1);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (prefs.contains("epg_dl_time")) {
                            // Strictly more than six: a value of 7 starts the chain, a value of 6
                            // skips it.
                            if (hours > 6) {
                                // Set before execute() so a job starting meanwhile sees a run in
                                // progress.
                                Config.processRunning = 1;
                                new TvChannelsTask().execute(); //TV Channels > TV Categories > VOD Channel > Series Channels > EPG
                            } else {
                                Log.d("XCIPTV_TAG", "Skipping EPG Download. EPG Downloaded Less than 6 hrs ago.");
                            }
                        } else {
                            Config.processRunning = 1;
                            new TvChannelsTask().execute(); //TV Channels > TV Categories > VOD Channel > Series Channels > EPG
                            Log.d("XCIPTV_TAG", "EPG Downloaded Less than 6 hrs ago but DB not updated.");
                        }
                    } else{
                        // No guide download time recorded yet, so the chain starts without any age
                        // check.
                        Config.processRunning = 1;
                        new TvChannelsTask().execute(); //TV Channels > TV Categories > VOD Channel > Series Channels > EPG
                    }
                } else {
                    Log.d("XCIPTV_TAG", "First Manual EPG download not completed...");
                }
            } else {
                Log.d("XCIPTV_TAG", "Another Porcess is running...");
            }
        } else {
            Log.d("XCIPTV_TAG", "TV Channels Database is empty...");
        }
        // Cleared so that a later onStopJob returns false and the scheduler doesn't reschedule a
        // job that already ran its checks.
        startedFlag = false;
        jobFinished(params, false);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("XCIPTV_TAG", "Schedule Job cancelled before completion");
        stoppedFlag = true;
        jobFinished(params, startedFlag);
        return startedFlag;
    }

    /**
     * First step of the chain. Each step's onPostExecute starts the next, so the steps run one
     * after another, and a JSONException caught in doInBackground still lets the next step start.
     * A cancelled task gets onCancelled instead of onPostExecute, and then no later step starts.
     */
    public class TvChannelsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d("XCIPTV_TAG", "=-=-=-=-=-=Scuedule Job Started=-=-=-=-=-=");
            Log.d("XCIPTV_TAG", "Schedule Job TvGetChannelsList Started");
        }

        @Override
        protected String doInBackground(Void... strings) {

            // The channel table is cleared only once the answer parses as a list, so a failed fetch
            // keeps the stored channels.
            itemMaps = new ArrayList<HashMap<String, String>>();
            jsonArray = new JSONArray();
            // Credentials are kept encrypted and decrypted for each request; Uri.encode escapes
            // them, so a password such as a&b goes out as a%26b and doesn't split the query
            // string.
            String dataStreams = Encrypt.decrypt(account.getServerUrl()) + "/player_api.php?username=" + Uri.encode(Encrypt.decrypt(account.getUsername())) + "&password=" + Uri.encode(Encrypt.decrypt(account.getPassword())) + "&action=get_live_streams";
            Log.d("XCIPTV_TAG", "Requesting get_live_streams");

            HttpFetcher fetcher = new HttpFetcher();
            String stringJson = fetcher.fetch(dataStreams);
            try {
                jsonArray = new JSONArray(stringJson);
                channelDatabase.clearChannels();
                channelDatabase.addChannels(jsonArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The null result is ignored; onPostExecute only starts the next step.
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job TvGetChannelsList Canceled");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Starts the categories step whether or not the channel answer parsed.
            new TvCategoriesTask().execute();

            Log.d("XCIPTV_TAG", "Schedule Job TvGetChannelsList Completed");
        }
    }

    public class TvCategoriesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job TvGetCategoriesList Started");
        }

        @Override
        protected String doInBackground(Void... strings) {

            itemMaps = new ArrayList<HashMap<String, String>>();
            jsonArray = new JSONArray();
            String dataStreams = Encrypt.decrypt(account.getServerUrl()) + "/player_api.php?username=" + Uri.encode(Encrypt.decrypt(account.getUsername())) + "&password=" + Uri.encode(Encrypt.decrypt(account.getPassword())) + "&action=get_live_categories";
            Log.d("XCIPTV_TAG", "Requesting get_live_categories");
            HttpFetcher fetcher = new HttpFetcher();
            String stringJson = fetcher.fetch(dataStreams);
            try {
                jsonArray = new JSONArray(stringJson);
                // Unlike the channel step, nothing is cleared before this add, so what happens to
                // existing category rows is up to addTvCategories.
                channelDatabase.addTvCategories(jsonArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job TvGetCategoriesList Canceled");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            Log.d("XCIPTV_TAG", "Schedule Job TvGetCategoriesList Completed");
            new VodListTask().execute();
        }
    }

    public class VodListTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The VOD table is cleared in doInBackground once the answer parses, as the channels are.
            Log.d("XCIPTV_TAG", "Schedule Job VodGetList Started");
        }

        @Override
        protected String doInBackground(Void... strings) {

            itemMaps = new ArrayList<HashMap<String, String>>();
            jsonArray = new JSONArray();
            // Config.vodServerUrl replaces the account's server unless it holds the value no, in
            // which case the account's own decrypted URL is used.
            String dataStreams = (!Config.vodServerUrl.equals("no") ? Config.vodServerUrl : Encrypt.decrypt(account.getServerUrl())) + "/player_api.php?username=" + Uri.encode(Encrypt.decrypt(account.getUsername())) + "&password=" + Uri.encode(Encrypt.decrypt(account.getPassword())) + "&action=get_vod_streams";
            Log.d("XCIPTV_TAG", "Requesting get_vod_streams");
            HttpFetcher fetcher = new HttpFetcher();
            String stringJson = fetcher.fetch(dataStreams);
            try {
                jsonArray = new JSONArray(stringJson);
                channelDatabase.clearVod();
                channelDatabase.addVodStreams(jsonArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job VodGetList Canceled");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            Log.d("XCIPTV_TAG", "Schedule Job VodGetList Completed");
            new VodCategoriesTask().execute();
        }
    }

    public class VodCategoriesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job VODGetCategoriesList Started");
        }

        @Override
        protected String doInBackground(Void... strings) {

            itemMaps = new ArrayList<HashMap<String, String>>();
            jsonArray = new JSONArray();
            // Same server choice as the VOD list, so both VOD steps reach the same host.
            String dataStreams = (!Config.vodServerUrl.equals("no") ? Config.vodServerUrl : Encrypt.decrypt(account.getServerUrl())) + "/player_api.php?username=" + Uri.encode(Encrypt.decrypt(account.getUsername())) + "&password=" + Uri.encode(Encrypt.decrypt(account.getPassword())) + "&action=get_vod_categories";
            Log.d("XCIPTV_TAG", "Requesting get_vod_categories");
            HttpFetcher fetcher = new HttpFetcher();
            String stringJson = fetcher.fetch(dataStreams);
            try {
                jsonArray = new JSONArray(stringJson);

                // As with TV categories, no clear call precedes this add.
                channelDatabase.addVodCategories(jsonArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job VODGetCategoriesList Canceled");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            Log.d("XCIPTV_TAG", "Schedule Job VODGetCategoriesList Completed");
            new SeriesListTask().execute();
        }
    }

    public class SeriesListTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetList Started");
        }

        @Override
        protected String doInBackground(Void... strings) {

            itemMaps = new ArrayList<HashMap<String, String>>();
            jsonArray = new JSONArray();
            // Config.seriesServerUrl follows the same no rule as the VOD URL.
            String dataStreams = (!Config.seriesServerUrl.equals("no") ? Config.seriesServerUrl : Encrypt.decrypt(account.getServerUrl())) + "/player_api.php?username=" + Uri.encode(Encrypt.decrypt(account.getUsername())) + "&password=" + Uri.encode(Encrypt.decrypt(account.getPassword())) + "&action=get_series";
            Log.d("XCIPTV_TAG", "Requesting get_series");
            HttpFetcher fetcher = new HttpFetcher();
            String stringJson = fetcher.fetch(dataStreams);
            try {
                jsonArray = new JSONArray(stringJson);
                channelDatabase.clearSeries();
                channelDatabase.addSeries(jsonArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetList Canceled");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetList Completed");
            new SeriesCategoriesTask().execute();
        }
    }

    public class SeriesCategoriesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetCategoriesList Started");
        }

        @Override
        protected String doInBackground(Void... strings) {

            itemMaps = new ArrayList<HashMap<String, String>>();
            jsonArray = new JSONArray();
            String dataStreams = (!Config.seriesServerUrl.equals("no") ? Config.seriesServerUrl : Encrypt.decrypt(account.getServerUrl())) + "/player_api.php?username=" + Uri.encode(Encrypt.decrypt(account.getUsername())) + "&password=" + Uri.encode(Encrypt.decrypt(account.getPassword())) + "&action=get_series_categories";
            Log.d("XCIPTV_TAG", "Requesting get_series_categories");
            HttpFetcher fetcher = new HttpFetcher();
            String stringJson = fetcher.fetch(dataStreams);
            try {
                jsonArray = new JSONArray(stringJson);

                channelDatabase.addSeriesCategories(jsonArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "result";
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetCategoriesList Canceled");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            Log.d("XCIPTV_TAG", "Schedule Job SeriesGetCategoriesList Completed");
            // Records when the TV, VOD and series steps ended; it is written even if some answers
            // failed to parse, since each failure was caught inside its task.
            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            downloadTime = dateFormat.format(new Date());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("tvvodseries_dl_time", downloadTime);
            editor.apply();
            editor.commit();
            // The guide step runs last and ends the run.
            new EpgDownloadTask().execute();
        }
    }

    public class EpgDownloadTask extends AsyncTask<Void, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs before doInBackground, so the stored guide is emptied even when the download
            // that follows fails.
            channelDatabase.clearEpg();
            Log.d("XCIPTV_TAG", "Schedule Job DownloadEPGXML Started");
        }

        @Override
        protected String doInBackground(Void... strings) {
            xmlArray = new JSONArray();

            epgArray = new JSONArray();

            // No alternative server here: the guide always comes from the account's own server.
            String url = Encrypt.decrypt(account.getServerUrl()) + "/xmltv.php?username=" + Uri.encode(Encrypt.decrypt(account.getUsername())) + "&password=" + Uri.encode(Encrypt.decrypt(account.getPassword()));

            Log.d("XCIPTV_TAG", "Requesting xmltv");

            String result = "result";
            try {
                URL eUrl = new URL(url);
                // This connection supplies the content length; the bytes are read from openStream,
                // which opens its own connection to the same URL.
                URLConnection ucon = eUrl.openConnection();
                ucon.connect();
                int totalLength = ucon.getContentLength();
                InputStream is = eUrl.openStream();
                // Saved under /data/data/ plus Config.packageName; mkdirs creates that folder when
                // it is missing.
                File file = new File("/data/data/" + Config.packageName);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // Opening the stream truncates any existing epg.xml, so each run replaces the
                // whole file.
                // Both streams are closed when the block ends, also on a read or write error.
                try (is; FileOutputStream fn = new FileOutputStream(file + "/epg.xml")) {
                    byte[] ubuf = new byte[1024];
                    int int_percent = 0;
                    int pt, len = 0;
                    long total = 0;
                    // read returns -1 at end of stream; only the len bytes just read are written,
                    // so a short last chunk copies no leftover bytes from an earlier read.
                    while ((len = is.read(ubuf)) != -1) {
                        total += len;
                        // The cast applies to total before the multiply: 51200 of 512000 bytes
                        // gives 5120000 / 512000 = 10, and int_percent moves to 10 the first time
                        // each new multiple of ten is reached.
                        pt = (int) total * 100 / totalLength;
                        if (pt % 10 == 0 && pt != int_percent) {
                            int_percent = pt;
                        }
                        fn.write(ubuf, 0, len);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException, a subclass of IOException, is caught first; both give a
                // null result, which onPostExecute treats as a failed download.
                e.printStackTrace();
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            }
            // Cleared whether the download worked or not; onPostExecute clears it again.
            Config.processRunning = 0;
            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d("XCIPTV_TAG", "Schedule Job DownloadEPGXML Canceled");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.d("XCIPTV_TAG", "Schedule Job DownloadEPGXML Completed");
            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            downloadTime = dateFormat.format(new Date());
            SharedPreferences.Editor editor = prefs.edit();
            // tvvodseries_dl_time is overwritten here with the time the guide step ended.
            editor.putString("tvvodseries_dl_time", downloadTime);
            // runEpgSchedule compares epg_dl_time against the 6-hour threshold. A failed download
            // (a null result) records no time, so the next run tries again.
            if (s != null) {
                editor.putString("epg_dl_time", downloadTime);
                editor.putString("epg_dl_to_db_time", downloadTime);
            }
            editor.apply();
            editor.commit();
            Log.d("XCIPTV_TAG", "=-=-=-=-=-=Schedule Job finished=-=-=-=-=-=");
            Config.processRunning = 0;
        }
    }
}
