/*
 * Chooses one of two playback engines once, in onCreate, and keeps that engine's objects in fields
 * so onDestroy can release them. Which preference key is read depends on Config.streamType, which
 * the caller sets just before starting this activity. Both engines draw on the same SurfaceView
 * and play the URL from the intent.
 */
package com.synolix.thegoattv;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.synolix.thegoattv.util.Config;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Plays the extra "streamurl" (a stream or a recorded file) on a SurfaceView with ExoPlayer when
 * the player chosen in Settings for Config.streamType (TV and CATCHUP share the TV choice), or
 * without a choice Config.player, is "EXO", else with libVLC, fitted by Config.resizeMode (0 fits
 * the whole picture, the other modes fill the view).
 */
public class PlayStreamEPGActivity extends Activity {
    ExoPlayer exoPlayer;
    LibVLC libVlc;
    MediaPlayer vlcPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        String url = getIntent().getStringExtra("streamurl");
        ((TextView) findViewById(R.id.txt_name)).setText(getIntent().getStringExtra("name"));
        SurfaceView surfaceView = findViewById(R.id.surface_view);

        String type = Config.streamType;
        // VOD and SERIES have their own keys, and every other type, CATCHUP included, reads
        // whichplayer_tv.
        String player = getSharedPreferences(Config.PREFS_NAME, Context.MODE_PRIVATE).getString(type.equals("VOD") ? "whichplayer_vod"
                : type.equals("SERIES") ? "whichplayer_series" : "whichplayer_tv", Config.player);
        // The constant is compared first, so a null player (unset key and null Config.player)
        // selects libVLC rather than throwing.
        if ("EXO".equals(player)) {
            exoPlayer = new ExoPlayer.Builder(this).build();
            exoPlayer.setVideoSurfaceView(surfaceView);
            exoPlayer.setVideoScalingMode(Config.resizeMode == 0 ? C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                    : C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            exoPlayer.setMediaItem(MediaItem.fromUri(url));
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
        } else {
            ArrayList<String> options = new ArrayList<>();
            // Asks libVLC to buffer 1500 ms of network data.
            options.add("--network-caching=1500");
            libVlc = new LibVLC(this, options);
            libVlc.setUserAgent(Config.userAgent, Config.userAgent);
            vlcPlayer = new MediaPlayer(libVlc);
            vlcPlayer.getVLCVout().setVideoView(surfaceView);
            // The views are attached before play so the video has a surface to draw on.
            vlcPlayer.getVLCVout().attachViews();
            if (Config.resizeMode == 0) {
                // Scale 0 lets libVLC fit the whole picture to the view.
                vlcPlayer.setScale(0);
            } else {
                // Forcing the view's own width:height ratio stretches the picture to fill it.
                vlcPlayer.setAspectRatio(surfaceView.getWidth() + ":" + surfaceView.getHeight());
            }
            vlcPlayer.setMedia(new Media(libVlc, Uri.parse(url)));
            vlcPlayer.play();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        if (vlcPlayer != null) {
            // The player is stopped and detached before release, and the LibVLC instance goes last
            // because the player was created from it.
            vlcPlayer.stop();
            vlcPlayer.getVLCVout().detachViews();
            vlcPlayer.release();
            libVlc.release();
        }
    }
}
