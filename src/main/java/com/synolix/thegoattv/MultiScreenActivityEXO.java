/*
 * Holds up to four independent ExoPlayer instances, one per SurfaceView pane. Tapping a pane lists
 * the names in Config.channelsJson, the last list ChannelListActivity loaded, and plays the chosen
 * channel's live URL there, built from the account and the stored stream format. A new choice
 * replaces that pane's player, and onDestroy releases them all.
 */
package com.synolix.thegoattv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.synolix.thegoattv.database.AccountDatabase;
import com.synolix.thegoattv.model.Account;
import com.synolix.thegoattv.util.Config;

import org.json.JSONObject;

/**
 * Four panes; choosing a pane offers the live channels of Config.channelsJson and plays the
 * chosen one there with ExoPlayer.
 */
public class MultiScreenActivityEXO extends Activity {
    Context context = this;
    Account account;
    /**
     * Indexed like panes; a null slot means that pane has never played.
     */
    final ExoPlayer[] players = new ExoPlayer[4];
    final SurfaceView[] panes = new SurfaceView[4];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiscreen);
        account = new AccountDatabase(context).getAccount(Config.currentProfile);
        int[] ids = {R.id.surface_1, R.id.surface_2, R.id.surface_3, R.id.surface_4};
        for (int i = 0; i < 4; i++) {
            // Copied into a final local so each listener keeps its own pane index.
            final int pane = i;
            panes[i] = findViewById(ids[i]);
            panes[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseChannel(pane);
                }
            });
        }
    }

    private void chooseChannel(final int pane) {
        // The dialog lists exactly the rows of channelsJson, so the chosen index reads back the
        // same channel; an empty array gives an empty dialog.
        final String[] names = new String[Config.channelsJson.length()];
        for (int i = 0; i < names.length; i++) {
            names[i] = Config.channelsJson.optJSONObject(i).optString("name");
        }
        new AlertDialog.Builder(context).setTitle("Screen " + (pane + 1)).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JSONObject channel = Config.channelsJson.optJSONObject(which);
                play(pane, Config.liveUrl(account, channel.optString("stream_id"), channel.optString("direct_source"),
                        getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).getString("streamFormat", null)));
            }
        }).show();
    }

    private void play(int pane, String url) {
        if (players[pane] != null) {
            // The old player is released before a new one takes the surface, so a pane never runs
            // two players.
            players[pane].release();
        }
        players[pane] = new ExoPlayer.Builder(context).build();
        players[pane].setVideoSurfaceView(panes[pane]);
        players[pane].setMediaItem(MediaItem.fromUri(url));
        players[pane].prepare();
        players[pane].setPlayWhenReady(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases every player that was started; unused panes are null and skipped.
        for (ExoPlayer player : players) {
            if (player != null) {
                player.release();
            }
        }
    }
}
