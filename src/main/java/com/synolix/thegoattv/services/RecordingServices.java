/*
 * Records scheduled streams to files. A Handler poll repeats every 15 seconds while the service
 * runs, and each poll either looks for a scheduled item due now or checks whether the current
 * recording has reached its stop time. An item's status in RecordingDatabase moves from Scheduled
 * to Recording Now to Recorded, and Config.isRecording marks that a recording is under way, so
 * only one runs at a time. LibVLC plays the stream with a stream-output option that writes it to
 * the item's path as MP4.
 */
package com.synolix.thegoattv.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.synolix.thegoattv.model.RecordItem;
import com.synolix.thegoattv.database.RecordingDatabase;
import com.synolix.thegoattv.util.Config;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class RecordingServices extends Service {

    MediaPlayer player = null;
    LibVLC libVlc = null;
    RecordingDatabase database;
    ArrayList<RecordItem> scheduled = new ArrayList<RecordItem>();
    ArrayList<HashMap<String, String>> recordingMaps;
    SharedPreferences prefs;
    /**
     * Created by the no-argument Handler constructor, so it posts to the looper of the thread that
     * builds the service, and pollSchedule runs there.
     */
    Handler handler;
    Runnable pollTask;
    /**
     * Details of the active recording; stopRecording clears all of them except stopTime, which is
     * read only while Config.isRecording is true.
     */
    private String recordingId, recordingTitle, stopTime, streamUrl, outputPath, recordStatus, recordDate;
    /**
     * Delay between polls in milliseconds; the first poll also waits this long after
     * onStartCommand.
     */
    int pollIntervalMs = 15000;

    public RecordingServices() {
        handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A new start replaces the loop of an earlier one, so one loop polls.
        handler.removeCallbacks(pollTask);
        // loop
        pollTask = new Runnable() {
            @Override
            public void run() {
                pollSchedule();
                handler.postDelayed(pollTask, pollIntervalMs);
            }
        };
        handler.postDelayed(pollTask, pollIntervalMs);

        // START_STICKY asks the system to recreate the service after it is killed, which starts
        // its loop again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(pollTask);
        // A recording cut short keeps what it wrote, so it is listed as recorded.
        if (Config.isRecording) {
            database.updateStatus("Recorded", recordingId);
        }
        stopRecording();
    }

    // check records
    private void pollSchedule() {
        // Start and stop both match Config.currentTime() by exact string equality, so an event is
        // seen only on a poll made while that string still matches.
        if (!Config.isRecording) {
            loadScheduled();
        } else {
            if (Config.currentTime().equals(stopTime)) {

                database.updateStatus("Recorded", recordingId);
                stopRecording();
            }
        }
    }

    // load items
    private void loadScheduled() {
        database = new RecordingDatabase(this);
        prefs = getSharedPreferences(Config.packageName, Context.MODE_PRIVATE);

        scheduled.clear();
        // get scheduled data from database
        scheduled = database.getRecordingsByStatus("Scheduled");
        recordingMaps = new ArrayList<HashMap<String, String>>();
        for (int x = 0; x < scheduled.size(); x++) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("id", scheduled.get(x).getId());
            map.put("title", scheduled.get(x).getTitle());
            map.put("path", scheduled.get(x).getPath());
            map.put("stream", scheduled.get(x).getStream());
            map.put("status", scheduled.get(x).getStatus());
            map.put("length", scheduled.get(x).getLength());
            map.put("date", scheduled.get(x).getDate());
            // One recording at a time: another item of the same minute stays scheduled.
            if (!Config.isRecording && Config.currentTime().equals(scheduled.get(x).getDate())) {
                recordingId = scheduled.get(x).getId();
                recordingTitle = scheduled.get(x).getTitle();
                outputPath = scheduled.get(x).getPath();
                streamUrl = scheduled.get(x).getStream();
                recordStatus = scheduled.get(x).getStatus();
                recordDate = scheduled.get(x).getDate();

                // The stop time comes from the item's length through Config.endTime; a length that
                // is not a whole number makes parseInt throw NumberFormatException.
                stopTime = Config.endTime(Integer.parseInt(scheduled.get(x).getLength()));
                Config.isRecording = true;
                startRecording(recordingId, streamUrl, recordingTitle, outputPath);
            }
            recordingMaps.add(map);
        }
    }

    private void startRecording(String recId, String sUrl, String recTitle, String recPath) {
        database = new RecordingDatabase(this);
        prefs = getSharedPreferences(Config.packageName, Context.MODE_PRIVATE);

        // Spaces are removed from the stream URL before it is parsed.
        String streamUrl = sUrl.replaceAll(" ", "");

        ArrayList<String> options = new ArrayList<>();
        options.add("-vvv");
        options.add("--live-caching=1500");
        options.add("--file-caching=1500");
        options.add("--input-fast-seek");

        libVlc = new LibVLC(this, options);
        libVlc.setUserAgent(Config.userAgent, Config.userAgent);

        player = new MediaPlayer(libVlc);

        Media media = new Media(libVlc, Uri.parse(streamUrl));
        media.addOption(":network-caching=1500");
        media.addOption(":no-sout-all");
        media.addOption(":sout-keep");

        // The item is marked Recording Now in the database before playback begins.
        database.updateStatus("Recording Now", recId);

        // The std output with access=file and mux=mp4 writes the stream to the item's path as an
        // MP4 file.
        media.addOption(":sout=#std{access=file,mux=mp4,dst=" + recPath + "}");
        player.setMedia(media);
        media.release();
        player.setVolume(95);
        player.play();
    }

    private void stopRecording() {

        recordingId = "";
        recordingTitle = "";
        streamUrl = "";
        outputPath = "";
        recordStatus = "";
        recordDate = "";
        Config.isRecording = false;
        // A player exists only after startRecording; it is released before the LibVLC instance it
        // was built from.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
            libVlc.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can be started but not bound.
        return null;
    }


}
