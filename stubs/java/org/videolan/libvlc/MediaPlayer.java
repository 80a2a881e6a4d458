/*
 * Stand-in for libVLC's MediaPlayer. It keeps the media and the playing state and decodes
 * nothing. When the media carries a ":sout=...dst=PATH" option, play() copies the stream's bytes
 * to PATH on a thread of its own until the stream ends or stop() is called, as libVLC's file
 * output would.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class MediaPlayer {
    private Media media;
    private volatile boolean playing;
    private Thread recorder;
    private int volume;
    private float scale;
    private String aspectRatio;
    private SurfaceView videoView;

    /**
     * The LibVLC argument is ignored here; libVLC's player creates its native player from it.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public IVLCVout getVLCVout() {
        return new IVLCVout() {
            public void setVideoView(SurfaceView view) { videoView = view; }
            // attachViews does nothing here, while libVLC's attaches the given surface so video
            // renders on it.
            public void attachViews() { }
            public void detachViews() { videoView = null; }
        };
    }

    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        playing = true;
        final String destination = destination();
        if (destination == null || recorder != null) {
            return;
        }
        recorder = new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(media.getUri().toString()).openStream();
                     OutputStream out = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while (playing && (len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        recorder.start();
    }

    /** The dst of a ":sout=#std{...,dst=PATH}" option, or null. */
    private String destination() {
        for (String option : media.getOptions()) {
            int at = option.indexOf("dst=");
            if (option.startsWith(":sout=") && at >= 0) {
                String rest = option.substring(at + 4);
                return rest.replaceAll("[,}].*$", "");
            }
        }
        return null;
    }

    public void stop() {
        playing = false;
        if (recorder != null) {
            try {
                recorder.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recorder = null;
        }
    }

    public void release() {
        stop();
    }
}
