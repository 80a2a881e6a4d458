/*
 * Tests recording: scheduling from the channel picker, the service that records due items, playing
 * and removing a finished recording, and choosing a recordings folder. Items move through statuses
 * stored in RecordingDatabase, from Scheduled to Recording Now to Recorded, and the tests read
 * those lists to see each step. The service test advances the main looper by fixed spans while the
 * stream download runs for real against the stub server.
 */
package com.synolix.thegoattv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.synolix.thegoattv.database.RecordingDatabase;
import com.synolix.thegoattv.model.RecordItem;
import com.synolix.thegoattv.services.RecordingServices;
import com.synolix.thegoattv.util.Config;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class RecordingTest extends AppTestBase {

    @Test
    public void recordScheduledFromThePickerIsListedUnderScheduled() throws Exception {
        addAccount("Home", "alice", "secret");
        fillLists();
        // Recording paths are built under this folder, as the path check at the end shows.
        prefs.edit().putString("rec_path", "/sdcard/rec").commit();
        ChannelPickerActivity picker = Robolectric.buildActivity(ChannelPickerActivity.class).setup().get();
        waitFor(() -> picker.channelListView.getAdapter() != null);
        // Item 1 is the second channel, World News with stream 102.
        picker.channelListView.performItemClick(null, 1, 1);
        Dialog schedule = ShadowDialog.getLatestDialog();

        schedule.findViewById(R.id.btn_pick_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero, so 11 is the twelfth month, and the stored date below reads 12.
        date.updateDate(2026, 11, 24);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        schedule.findViewById(R.id.btn_pick_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The stored date joins year, month, day, hour and minute with dashes and does not pad
        // them, so minute 5 stays "5".
        time.updateTime(21, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the picker callbacks posted to the main looper, so the schedule dialog holds
        // the chosen date and time.
        shadowOf(Looper.getMainLooper()).idle();

        // Scheduling without a duration sets an error on the minutes field and stores nothing.
        schedule.findViewById(R.id.btn_schedule).performClick();
        assertNotNull(((EditText) schedule.findViewById(R.id.ed_min)).getError());
        assertTrue(new RecordingDatabase(app).getRecordingsByStatus("Scheduled").isEmpty());
        ((EditText) schedule.findViewById(R.id.ed_min)).setText("30");
        schedule.findViewById(R.id.btn_schedule).performClick();

        RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        records.findViewById(R.id.btn_my_schedule).performClick();
        ListView list = records.findViewById(R.id.listview_record);
        assertEquals(1, list.getAdapter().getCount());
        RecordItem item = new RecordingDatabase(app).getRecordingsByStatus("Scheduled").get(0);
        assertEquals("2026-12-24-21-5", item.getDate());
        assertEquals("World News", item.getTitle());
        assertEquals(server.url() + "/live/alice/secret/102.ts", item.getStream());
        // The file name starts with the title with its space removed.
        assertTrue(item.getPath().startsWith("/sdcard/rec/WorldNews"));
    }

    @Test
    public void serviceRecordsAtTheScheduledMinuteAndMarksItRecorded() throws Exception {
        // Avoids starting in the last twenty seconds of a minute, so the items stamped with
        // Config.currentTime() are still due when the service checks them.
        while (Calendar.getInstance().get(Calendar.SECOND) > 40) {
            Thread.sleep(500);
        }
        File file = new File(app.getCacheDir(), "rec.mp4");
        RecordingDatabase db = new RecordingDatabase(app);
        db.addRecording(file.getPath(), "News One", server.url() + "/live/alice/secret/101.ts", "Scheduled", "0", Config.currentTime());
        db.addRecording(new File(app.getCacheDir(), "rec2.mp4").getPath(), "World News", server.url() + "/live/alice/secret/102.ts", "Scheduled", "0", Config.currentTime());
        // Home starts the service on each resume.
        ServiceController<RecordingServices> service = Robolectric.buildService(RecordingServices.class).create().startCommand(0, 1).startCommand(0, 2);

        // One recording at a time: the item of the same minute waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(1, db.getRecordingsByStatus("Recording Now").size());
        // The real download is complete when the file holds the stub's full stream byte count.
        waitFor(() -> file.length() == StubServer.STREAM_BYTES);
        // The next span lets the service see the finished recording and mark it Recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(1, db.getRecordingsByStatus("Recorded").size());
        assertFalse(Config.isRecording);
        assertEquals(StubServer.STREAM_BYTES, file.length());

        // The service ends while the second records: that one is kept as recorded, and no poll follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(1, db.getRecordingsByStatus("Recording Now").size());
        service.destroy();
        assertEquals(2, db.getRecordingsByStatus("Recorded").size());
        // Adds a new item that is due now; it can stay Scheduled only if nothing is polling
        // anymore.
        db.addRecording(file.getPath(), "News One", server.url() + "/live/alice/secret/101.ts", "Scheduled", "0", Config.currentTime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, db.getRecordingsByStatus("Scheduled").size());
    }

    @Test
    public void recordedItemPlaysAndRemovingDeletesRowAndFile() throws Exception {
        File file = new File(app.getCacheDir(), "done.mp4");
        // The file must exist so that its deletion can show the removal worked.
        assertTrue(file.createNewFile());
        // Setting the folder keeps the records screen from opening the folder chooser first, which
        // it does without one.
        prefs.edit().putString("rec_path", app.getCacheDir().getPath()).commit();
        RecordingDatabase db = new RecordingDatabase(app);
        // A Recorded item shows in the records screen's list as soon as it opens, without choosing
        // a tab.
        db.addRecording(file.getPath(), "News One", "http://x/1.ts", "Recorded", "30", "2026-12-24-21-5");
        RecordsActivity records = Robolectric.buildActivity(RecordsActivity.class).setup().get();
        ListView list = records.findViewById(R.id.listview_record);

        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals("file://" + file.getPath(), play.getStringExtra("streamurl"));

        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_remove).performClick();
        // Removing updates the list, the database row and the file together.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(db.getRecordingsByStatus("Recorded").isEmpty());
        assertFalse(file.exists());
    }

    @Test
    public void withoutAFolderTheChooserOpensFirstAndItsChoiceIsStored() {
        // Creates the Recordings folder on external storage so that the chooser has it to show.
        File folder = new File(Environment.getExternalStorageDirectory(), "Recordings");
        assertTrue(folder.mkdirs() || folder.isDirectory());
        Robolectric.buildActivity(RecordsActivity.class).setup();
        ShadowAlertDialog chooser = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        // The chooser lists the folder at index 1. Clicking it opens a dialog inside that folder,
        // and its positive button picks the folder.
        assertEquals("Recordings", chooser.getItems()[1].toString());
        chooser.clickOnItem(1);
        AlertDialog inside = (AlertDialog) ShadowDialog.getLatestDialog();
        inside.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The choice is saved through a main looper callback, so the looper must idle before
        // rec_path is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(folder.getAbsolutePath(), prefs.getString("rec_path", null));
    }
}
