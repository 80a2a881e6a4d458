/*
 * Builds the channel list from the JSON array in Config at start. Each channel tap runs a
 * background task that fills the guide table from the XMLTV file if it is still empty and reads
 * that channel's programmes into display lines. A tap on a programme line plays the selected
 * channel's live stream, whichever programme was tapped. The click handlers and the task share
 * channels, programmes and selectedChannel, so a programme tap assumes a channel was chosen first.
 */
package com.synolix.thegoattv.epg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolix.thegoattv.ChannelAdapter;
import com.synolix.thegoattv.PlayStreamEPGActivity;
import com.synolix.thegoattv.R;
import com.synolix.thegoattv.database.AccountDatabase;
import com.synolix.thegoattv.database.ChannelDatabase;
import com.synolix.thegoattv.model.Account;
import com.synolix.thegoattv.util.Config;
import com.synolix.thegoattv.util.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The programme guide: the channels of Config.channelsJson and, for the chosen one, its
 * programmes from the downloaded XMLTV guide, shifted by the stored EPG time shift. Choosing a
 * programme plays the channel.
 */
public class EPGActivityXMLTV extends Activity {
    Context context = this;
    ListView channelListView, programmeListView;
    TextView infoText;
    ProgressBar progressBar;
    ChannelDatabase channelDatabase;
    Account account;
    /**
     * Each channel map holds only num, name, stream_id, epg_channel_id and direct_source, with ""
     * for a missing key.
     */
    ArrayList<HashMap<String, String>> channels = new ArrayList<>();
    ArrayList<HashMap<String, String>> programmes = new ArrayList<>();
    /**
     * Set by a channel tap. The programme listener reads its stream id, source and name, and
     * programme rows only appear after such a tap.
     */
    HashMap<String, String> selectedChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_picker);
        channelDatabase = new ChannelDatabase(context);
        account = new AccountDatabase(context).getAccount(Config.currentProfile);
        channelListView = findViewById(R.id.listViewCat);
        programmeListView = findViewById(R.id.listViewChVod);
        infoText = findViewById(R.id.txt_info);
        progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.INVISIBLE);

        for (int i = 0; i < Config.channelsJson.length(); i++) {
            // The try covers one element at a time, so a non-object entry is logged and skipped
            // while the rest are still listed.
            try {
                JSONObject channel = Config.channelsJson.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                for (String key : new String[]{"num", "name", "stream_id", "epg_channel_id", "direct_source"}) {
                    map.put(key, channel.optString(key, ""));
                }
                channels.add(map);
            } catch (JSONException e) {
                FileUtils.writeLog("EPGActivityXMLTV - " + e.toString());
            }
        }
        channelListView.setAdapter(new ChannelAdapter(context, channels));
        infoText.setText(channels.isEmpty() ? "No channels." : "Choose a channel.");

        channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedChannel = channels.get(position);
                // The guide rows are keyed by epg_channel_id, not by the stream id.
                new GuideTask().execute(selectedChannel.get("epg_channel_id"));
            }
        });
        programmeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The stream format preference is passed as null when it was never saved.
                // Config.streamType is set before the player opens.
                String url = Config.liveUrl(account, selectedChannel.get("stream_id"), selectedChannel.get("direct_source"),
                        getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).getString("streamFormat", null));
                Config.streamType = "TV";
                Intent intent = new Intent(context, PlayStreamEPGActivity.class);
                intent.putExtra("name", selectedChannel.get("name"));
                intent.putExtra("streamurl", url);
                startActivity(intent);
            }
        });
    }

    /** Loads the channel's programmes; the result is the text to show, "" when there are some. */
    private class GuideTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... channelId) {
            // A new list is assigned on each run, so the result holds only this channel's
            // programmes.
            programmes = new ArrayList<>();
            try {
                // The first run may parse the whole XMLTV file into the table, which is why this
                // runs off the main thread; later runs only query.
                if (!channelDatabase.loadEpgIfEmpty(Config.epgFile())) {
                    return "No guide has been downloaded yet. Update the contents from Settings.";
                }
            } catch (Exception e) {
                FileUtils.writeLog("EPGActivityXMLTV guide - " + e.toString());
                return "The guide could not be read.";
            }
            for (HashMap<String, String> programme : channelDatabase.getEpg(channelId[0])) {
                HashMap<String, String> map = new HashMap<>();
                // Each line reads like "20:00 - 21:00  title", built from the stored milliseconds
                // through Config.shiftedTime.
                map.put("name", Config.shiftedTime(context, Long.parseLong(programme.get("start")), "HH:mm") + " - "
                        + Config.shiftedTime(context, Long.parseLong(programme.get("stop")), "HH:mm") + "  " + programme.get("title"));
                programmes.add(map);
            }
            // The empty string clears the info text when there are programmes.
            return programmes.isEmpty() ? "No programmes for this channel." : "";
        }

        @Override
        protected void onPostExecute(String info) {
            infoText.setText(info);
            // Runs on the main thread after the background work ends and replaces the previous
            // channel's list.
            programmeListView.setAdapter(new ChannelAdapter(context, programmes));
        }
    }
}
