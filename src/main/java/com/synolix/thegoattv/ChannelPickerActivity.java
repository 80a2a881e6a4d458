/*
 * Lets the user pick a live channel and schedule a recording of it. onCreate opens the databases,
 * loads the current profile's account and starts LoadCategoriesTask. That task builds the category
 * rows, shows them, picks a default category and starts LoadChannelsTask, which also runs again on
 * each category click. Clicking a channel stores its name and a stream URL in fields and opens the
 * schedule dialog. The dialog's pickers fill text fields that the schedule button reads to add a
 * "Scheduled" row to the recording database, while the JSON arrays in Config mirror the adapters'
 * rows so list positions index into them.
 */
package com.synolix.thegoattv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.synolix.thegoattv.database.AccountDatabase;
import com.synolix.thegoattv.database.ChannelDatabase;
import com.synolix.thegoattv.database.EpgStore;
import com.synolix.thegoattv.database.ParentalControlDatabase;
import com.synolix.thegoattv.database.RecordingDatabase;
import com.synolix.thegoattv.encryption.Encrypt;
import com.synolix.thegoattv.model.Account;
import com.synolix.thegoattv.model.Category;
import com.synolix.thegoattv.model.LiveStream;
import com.synolix.thegoattv.util.Config;
import com.synolix.thegoattv.util.FileUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shared state flows through fields: the category tasks set categoryId, the channel click sets
 * channelName and streamUrl, and the picker listeners set the text parts read by the schedule
 * button.
 */
public class ChannelPickerActivity extends Activity {

    ProgressBar progressBar;

    ListView categoryListView, channelListView;
    TextView dateText, timeText;
    Button pickDateButton, pickTimeButton, scheduleButton, cancelButton;
    EditText minutesInput;
    Context context = this;
    SharedPreferences preferences;
    AccountDatabase accountDatabase;
    Account account;
    Calendar calendar;
    /**
     * Captured once in onCreate and only used as the initial values of the two pickers; a pick
     * writes to the text fields below instead, so the pickers always reopen at the moment the
     * screen was created.
     */
    private int year, month, day , hour, minute;
    /**
     * The date and time parts are stored unpadded by the picker listeners; channelName and
     * streamUrl are written by a channel click just before the schedule dialog opens.
     */
    private String yearText, monthText, dayText, hourText, minuteText, recordingPath, channelName, streamUrl;
    ChannelDatabase channelDatabase;
    ArrayList<LiveStream> channels = new ArrayList<LiveStream>();
    /**
     * The categoryId "99999" stands for the favorites row; "0" stays until a category is chosen or
     * read from the category JSON.
     */
    private String categoryId = "0", categoryName = "0";
    ParentalControlDatabase parentalControlDatabase;
    /**
     * Passed unchanged to both the favorites query and the category query, so it decides row order
     * in both paths.
     */
    public String sortOrder = "ASC";
    ArrayList<Category> categories = new ArrayList<>();
    EpgStore hiddenCategoryDatabase;
    ArrayList<HashMap<String, String>> categoryMaps;
    /**
     * Hidden-category filtering in LoadCategoriesTask runs only when this equals "Yes" exactly,
     * with a capital Y.
     */
    private String showHiddenCategories = "no";
    /**
     * channelMaps holds the rows of the most recently finished channel load and is the list given
     * to the channel adapter.
     */
    ArrayList<HashMap<String, String>> channelMaps, channelMapsCopy;
    RecordingDatabase recordingDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_picker);

        preferences = context.getSharedPreferences(
                Config.PREFS_NAME, Context.MODE_PRIVATE);

        accountDatabase = new AccountDatabase(context);
        channelDatabase = new ChannelDatabase(context);
        recordingDatabase = new RecordingDatabase(context);
        parentalControlDatabase = new ParentalControlDatabase(context);
        // This account supplies the id for lock, favorites and visibility lookups and the
        // encrypted credentials used to build stream URLs.
        account = accountDatabase.getAccount(Config.currentProfile);
        categoryListView = findViewById(R.id.listViewCat);
        channelListView = findViewById(R.id.listViewChVod);
        hiddenCategoryDatabase = new EpgStore(context);
        progressBar = findViewById(R.id.progress_bar);

        // Create a new calendar set to the current date
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);

        // Categories load first; channel loading is started from that task's onPostExecute because
        // it needs the categoryId chosen there.
        new LoadCategoriesTask().execute();
    }

    private void showDatePicker() {
        // Create a new DatePickerDialog and show it
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            // DatePicker months are zero-based, so month 2 is shown and stored as "3"; the dashed
            // string only feeds Config.formatDate for display, while the raw parts are kept for
            // scheduling.
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Toast.makeText(context, "Date "+ day +"-" + (month + 1) + "-" + year, Toast.LENGTH_LONG).show();
                dayText = String.valueOf(day);
                monthText = String.valueOf(month + 1);
                yearText = String.valueOf(year);
                dateText.setText(Config.formatDate(yearText + "-" + monthText + "-" + dayText));
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    private void showTimePicker() {
        // The last argument true gives a 24-hour dialog, so hourOfDay runs 0 to 23 and no AM/PM
        // part is stored.
        TimePickerDialog timePickerDialog = new TimePickerDialog(ChannelPickerActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Toast.makeText(context, "Time "+ hourOfDay +":" + minute, Toast.LENGTH_LONG).show();
                // Values are kept without zero padding, so 9:05 is stored as "9" and "5" and
                // displayed as "9:5".
                hourText = String.valueOf(hourOfDay);
                minuteText = String.valueOf(minute);
                timeText.setText(hourText + ":" + minuteText);

            }
        }, hour, minute, true);
        timePickerDialog.show();
    }

    private void showScheduleDialog(){
        // A new view is inflated on every call, so the input and button fields below are
        // reassigned to the newest dialog each time.
        View promptView = LayoutInflater.from(context).inflate(R.layout.xciptv_dialog_schedule_recording, null);

        AlertDialog alertD = new AlertDialog.Builder(context).create();
        // Alpha 0x99 over black gives a translucent dark backdrop behind the dialog content.
        alertD.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor("#99000000")));
        alertD.setView(promptView);

        //input fields
        minutesInput = promptView.findViewById(R.id.ed_min);
        dateText = promptView.findViewById(R.id.txt_date);
        timeText = promptView.findViewById(R.id.txt_time);

        //buttons
        pickTimeButton = promptView.findViewById(R.id.btn_pick_time);
        pickDateButton = promptView.findViewById(R.id.btn_pick_date);
        cancelButton = promptView.findViewById(R.id.btn_cancel);
        scheduleButton = promptView.findViewById(R.id.btn_schedule);

        pickTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showTimePicker();
            }
        });

        pickDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertD.dismiss();
            }
        });

        scheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or zero length is rejected here. Any other text is stored as given.
                if(minutesInput.getText().toString().matches("0*")){
                    minutesInput.setError("Lenght must be greater than 1. ");
                    return;
                }
                // The time listener never pads with zeros (midnight becomes "0:0"), so this match
                // only holds for text the listener did not write.
                if(timeText.getText().toString().equals("00:00")){
                    timeText.setError("");
                    return;
                }
                // The date check compares with a fixed string, so whether a picked date can ever
                // match depends on what Config.formatDate returns.
                if(dateText.getText().toString().equals("00 000 0000")){
                    dateText.setError("");
                    return;
                }

                // The path preference is read at click time, so a change to rec_path applies to
                // the next scheduled recording.
                recordingPath = preferences.getString("rec_path",null);

                // The file name is the channel name with all spaces removed, then
                // Config.currentTimestamp(), then ".mp4", e.g. "News One" gives NewsOne plus the
                // timestamp; the length is stored as the raw minutes text, and the start is the
                // five picker parts joined by dashes, year first, so month 3, day 7 at 9:05 ends
                // in "-3-7-9-5" before Config.parseScheduleTime reads it.
                recordingDatabase.addRecording(recordingPath + "/" + channelName.replaceAll(" ", "") + Config.currentTimestamp() + ".mp4", channelName, streamUrl, "Scheduled", minutesInput.getText().toString(), Config.parseScheduleTime(yearText+"-"+monthText+"-"+dayText+"-"+hourText+"-"+minuteText));

                // Reached only after every check passes; each failed check returns early and
                // leaves the dialog open for correction.
                alertD.dismiss();
            }
        });

        alertD.show();
    }

    /**
     * Builds the category rows on a worker thread, then installs them on the UI thread with a
     * default selection and a click handler.
     */
    private class LoadCategoriesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Re-Initialize JSON Array
            Config.categoriesJson = new JSONArray();
            categories.clear();
            // The clear empties the old list object, and the field is then replaced by the new
            // query result.
            categories = channelDatabase.getLiveCategories();
            categoryMaps = new ArrayList<>();
            for (int i = 0; i < categories.size(); i++) {
                // The favorites row with the sentinel id 99999 is added once, before the first
                // category, so it exists only when the query returns at least one category, and
                // every real category sits one position later in the rows.
                if (i == 0) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("category_id", "99999");
                    map.put("category_name", context.getString(R.string.xc_favorites));
                    map.put("parent_id", "0");
                    categoryMaps.add(map);
                }


                // With the lock state "locked", categories whose lock status for this account is
                // "yes" are left out; with hidden filtering on, only categories marked visible
                // "yes" under "Live" stay. Example: three categories, one locked, lock on and
                // filtering off give four categories minus one, i.e. favorites plus two rows.
                if (Config.parentalLockState.equals("locked")) {
                    if (!parentalControlDatabase.getLockStatus(categories.get(i).getCategoryId(), "TV", account.getId()).equals("yes")) {
                        if (showHiddenCategories.equals("Yes")) {
                            if (hiddenCategoryDatabase
                                    .getVisibility(categories.get(i).getCategoryName(), "Live")
                                    .equals("yes")) {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("category_id", categories.get(i).getCategoryId());
                                map.put("category_name", categories.get(i).getCategoryName());
                                map.put("parent_id", categories.get(i).getParentId());
                                categoryMaps.add(map);
                            }
                        } else {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("category_id", categories.get(i).getCategoryId());
                            map.put("category_name", categories.get(i).getCategoryName());
                            map.put("parent_id", categories.get(i).getParentId());
                            categoryMaps.add(map);
                        }
                    }
                } else {
                    if (showHiddenCategories.equals("Yes")) {
                        if (hiddenCategoryDatabase
                                .getVisibility(categories.get(i).getCategoryName(), "Live")
                                .equals("yes")) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("category_id", categories.get(i).getCategoryId());
                            map.put("category_name", categories.get(i).getCategoryName());
                            map.put("parent_id", categories.get(i).getParentId());
                            categoryMaps.add(map);
                        }
                    } else {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("category_id", categories.get(i).getCategoryId());
                        map.put("category_name", categories.get(i).getCategoryName());
                        map.put("parent_id", categories.get(i).getParentId());
                        categoryMaps.add(map);
                    }
                }

            }
            // Built from the same list in the same order as the adapter rows, so any list position
            // is also an index into this array.
            Config.categoriesJson = new JSONArray(categoryMaps);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressBar.setVisibility(
                    View.INVISIBLE);

            final CategoryAdapter categoryAdapter =
                    new CategoryAdapter(context, categoryMaps);
            categoryListView.setAdapter(categoryAdapter);

            // When this account has favorites, row 0 is the default; otherwise row 1, the first
            // real category.
            if (channelDatabase.favoritesExist(account.getId()).equals("yes")) {
                categoryId = "99999";
                categoryName = context.getString(R.string.xc_favorites);
                Config.selectedCategoryName = categoryName;
                categoryListView.setSelection(0);
                Config.selectedCategoryPosition = 0;
            } else {
                try {
                    // With fewer than two rows, getJSONObject(1) throws; the exception is only
                    // logged, categoryId keeps its earlier value ("0" on the first load), and row
                    // 1 is still selected.
                    categoryName = Config.categoriesJson.getJSONObject(1).getString("category_name");
                    Config.selectedCategoryName = categoryName;
                    categoryId = Config.categoriesJson.getJSONObject(1).getString("category_id");
                } catch (JSONException e) {
                    FileUtils.writeLog("ChannelsListActivity TvGetCategoriesList - " + e.toString());
                }
                Config.selectedCategoryPosition = 1;
                categoryListView.setSelection(1);
            }
            categoryListView.requestFocus();

            // Loading channels
            new LoadChannelsTask().execute();

            // Row 0 always maps to the favorites sentinel without reading the JSON; any other row
            // reads its id and name from categoriesJson at the same position and starts a new
            // channel load.
            categoryListView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(
                                final AdapterView<?> adapterView,
                                View view,
                                final int i,
                                long l
                        ) {
                            Config.selectedCategoryPosition = i;
                            categoryListView.invalidateViews();
                            try {
                                if (i == 0) {
                                    categoryId = "99999";
                                    categoryName = context.getString(R.string.xc_favorites);
                                    Config.selectedCategoryName = categoryName;
                                } else {
                                    categoryId = Config.categoriesJson.getJSONObject(i).getString("category_id");
                                    categoryName =
                                            Config.categoriesJson.getJSONObject(i).getString("category_name");
                                    Config.selectedCategoryName = categoryName;
                                }
                                // Loading channels
                                new LoadChannelsTask().execute();
                            } catch (JSONException e) {
                                FileUtils.writeLog("ChannelsListActivity TvGetCategoriesList onItemClick - " + e.toString());
                            }
                        }
                    }
            );
        }
    }

    //Channels Load Class
    public class LoadChannelsTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Runs on a worker thread and reads categoryId and sortOrder from the activity fields as
         * they are when it starts.
         */
        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
            // The rows are built apart and handed to the screen in onPostExecute, so a load that
            // overlaps another never changes the rows shown.
            ArrayList<HashMap<String, String>> channelMaps = new ArrayList<>();
            channelMapsCopy = new ArrayList<>();

            // The favorites path has no stream-type filter; the lock check still uses each
            // channel's own category, so a locked category hides its favorites too.
            if (categoryId.equals("99999")) {
                channels.clear();
                channels = channelDatabase.getFavorites(sortOrder, account.getId());
                for (int i = 0; i < channels.size(); i++) {
                    if (Config.parentalLockState.equals("locked")) {
                        if (!parentalControlDatabase.getLockStatus(channels.get(i).getCategoryId(), "TV", account.getId()).equals("yes")) {
                            HashMap<String, String> mapCopy = new HashMap<>();
                            mapCopy.put("num", channels.get(i).getNum());
                            mapCopy.put("name", channels.get(i).getName());
                            mapCopy.put("stream_type", channels.get(i).getStreamType());
                            mapCopy.put("stream_id", channels.get(i).getStreamId());
                            mapCopy.put("stream_icon", channels.get(i).getStreamIcon());
                            mapCopy.put("epg_channel_id", channels.get(i).getEpgChannelId());
                            mapCopy.put("added", channels.get(i).getAdded());
                            mapCopy.put("category_id", channels.get(i).getCategoryId());
                            mapCopy.put("custom_sid", channels.get(i).getCustomSid());
                            mapCopy.put("tv_archive", channels.get(i).getTvArchive());
                            mapCopy.put("direct_source", channels.get(i).getDirectSource());
                            mapCopy.put("tv_archive_duration", channels.get(i).getTvArchiveDuration());
                            channelMaps.add(mapCopy);
                        }
                    } else {
                        HashMap<String, String> mapCopy = new HashMap<>();
                        mapCopy.put("num", channels.get(i).getNum());
                        mapCopy.put("name", channels.get(i).getName());
                        mapCopy.put("stream_type", channels.get(i).getStreamType());
                        mapCopy.put("stream_id", channels.get(i).getStreamId());
                        mapCopy.put("stream_icon", channels.get(i).getStreamIcon());
                        mapCopy.put("epg_channel_id", channels.get(i).getEpgChannelId());
                        mapCopy.put("added", channels.get(i).getAdded());
                        mapCopy.put("category_id", channels.get(i).getCategoryId());
                        mapCopy.put("custom_sid", channels.get(i).getCustomSid());
                        mapCopy.put("tv_archive", channels.get(i).getTvArchive());
                        mapCopy.put("direct_source", channels.get(i).getDirectSource());
                        mapCopy.put("tv_archive_duration", channels.get(i).getTvArchiveDuration());
                        channelMaps.add(mapCopy);
                    }
                }
            } else {
                // Emptied here and rebuilt from the result in onPostExecute, so once the load
                // finishes it again matches the adapter rows.
                Config.channelsJson = new JSONArray();
                channels.clear();
                // The first argument "all" and the selected categoryId choose the rows; the loop
                // then applies the lock and stream-type filters.
                channels = channelDatabase.getChannels("all", categoryId, sortOrder);
                for (int i = 0; i < channels.size(); i++) {
                    if (Config.parentalLockState.equals("locked")) {

                        if (!parentalControlDatabase.getLockStatus(channels.get(i).getCategoryId(), "TV", account
                                .getId()).equals("yes")) {
                            // Only stream types containing "live" in any letter case pass, e.g.
                            // "Live" and "live_hd" are kept and "movie" is dropped.
                            if (channels.get(i).getStreamType().toLowerCase().contains("live")) {
                                HashMap<String, String> mapCopy = new HashMap<>();
                                mapCopy.put("num", channels.get(i).getNum());
                                mapCopy.put("name", channels.get(i).getName());
                                mapCopy.put("stream_type", channels.get(i).getStreamType());
                                mapCopy.put("stream_id", channels.get(i).getStreamId());
                                mapCopy.put("stream_icon", channels.get(i).getStreamIcon());
                                mapCopy.put("epg_channel_id", channels.get(i).getEpgChannelId());
                                mapCopy.put("added", channels.get(i).getAdded());
                                mapCopy.put("category_id", channels.get(i).getCategoryId());
                                mapCopy.put("custom_sid", channels.get(i).getCustomSid());
                                mapCopy.put("tv_archive", channels.get(i).getTvArchive());
                                mapCopy.put("direct_source", channels.get(i).getDirectSource());
                                mapCopy.put("tv_archive_duration", channels.get(i).getTvArchiveDuration());
                                channelMaps.add(mapCopy);
                            }
                        }
                    } else {
                        if (channels.get(i).getStreamType().toLowerCase().contains("live")) {
                            HashMap<String, String> mapCopy = new HashMap<>();
                            mapCopy.put("num", channels.get(i).getNum());
                            mapCopy.put("name", channels.get(i).getName());
                            mapCopy.put("stream_type", channels.get(i).getStreamType());
                            mapCopy.put("stream_id", channels.get(i).getStreamId());
                            mapCopy.put("stream_icon", channels.get(i).getStreamIcon());
                            mapCopy.put("epg_channel_id", channels.get(i).getEpgChannelId());
                            mapCopy.put("added", channels.get(i).getAdded());
                            mapCopy.put("category_id", channels.get(i).getCategoryId());
                            mapCopy.put("custom_sid", channels.get(i).getCustomSid());
                            mapCopy.put("tv_archive", channels.get(i).getTvArchive());
                            mapCopy.put("direct_source", channels.get(i).getDirectSource());
                            mapCopy.put("tv_archive_duration", channels.get(i).getTvArchiveDuration());
                            channelMaps.add(mapCopy);
                        }
                    }
                }
            }
            return channelMaps;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
            super.onPostExecute(result);
            // The same list feeds Config.channelsJson and the adapter, so a clicked position
            // selects the same channel in both.
            channelMaps = result;
            Config.channelsJson = new JSONArray(channelMaps);

            progressBar.setVisibility(View.INVISIBLE);
            ChannelAdapter channelAdapter = new ChannelAdapter(ChannelPickerActivity.this, channelMaps);
            channelListView.setAdapter(channelAdapter);

            // The listener is replaced on every load, so clicks always read the JSON of the latest
            // finished load.
            channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        String streamId = Config.channelsJson.getJSONObject(position).getString("stream_id");
                        channelName = Config.channelsJson.getJSONObject(position).getString("name");

                        // An empty direct_source means the URL is built as S/live/U/P/id.format
                        // from the decrypted server, username and password, e.g. stream id 12 with
                        // streamFormat "ts" ends in "/12.ts"; otherwise direct_source is used as
                        // given.
                        if (Config.channelsJson.getJSONObject(position).getString("direct_source").equals("")) {
                            streamUrl = Encrypt.decrypt(account.getServerUrl()) + "/live/" + Encrypt.decrypt(account.getUsername()) + "/" + Encrypt.decrypt(account.getPassword()) + "/" + streamId + "." + preferences.getString("streamFormat", null);
                        } else {
                            streamUrl = Config.channelsJson.getJSONObject(position).getString("direct_source");
                        }
                        // streamUrl and channelName are set before the dialog opens, so its
                        // schedule button records this channel.
                        showScheduleDialog();
                    } catch (JSONException e) {
                        // A missing key skips the dialog, but channelName may already hold the
                        // clicked channel's name.
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
