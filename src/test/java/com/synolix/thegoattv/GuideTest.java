/*
 * Tests the guide screen built from a written XMLTV file, and the time-shift dialog in settings.
 * guideOf loads a channel list into Config.channelsJson, opens the guide and clicks the first
 * channel. It collects the info text followed by each programme row, and when rows exist it also
 * checks that clicking the first row plays the channel's live stream URL. The time-shift tests
 * drive the dialog's auto, plus and minus buttons, then read the hours and minutes it stores in
 * prefs on close. Some tests change the default time zone, so restoreZone puts it back after each
 * test.
 */
package com.synolix.thegoattv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.synolix.thegoattv.epg.EPGActivityXMLTV;
import com.synolix.thegoattv.util.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class GuideTest extends AppTestBase {
    /**
     * Holds the zone seen at construction so that a test changing it does not leak into later
     * tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Opens the guide on the first of the channels and gives the info text and the rows. */
    private List<String> guideOf(String... channelIds) throws Exception {
        addAccount("Home", "alice", "secret");
        // A fresh array replaces whatever channels an earlier call left, so the guide opens on
        // exactly these ids.
        Config.channelsJson = new JSONArray();
        for (String id : channelIds) {
            // Every channel shares stream id 101, which is why the play check below expects 101.ts
            // whatever the channel.
            Config.channelsJson.put(new JSONObject().put("name", "Channel " + id).put("stream_id", "101").put("epg_channel_id", id).put("direct_source", ""));
        }
        EPGActivityXMLTV guide = Robolectric.buildActivity(EPGActivityXMLTV.class).setup().get();
        ListView channels = guide.findViewById(R.id.listViewCat);
        ListView programmes = guide.findViewById(R.id.listViewChVod);
        channels.performItemClick(null, 0, 0);
        // Programmes load asynchronously, and the adapter is set only once loading ends.
        waitFor(() -> programmes.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        rows.add(((TextView) guide.findViewById(R.id.txt_info)).getText().toString());
        for (int i = 0; i < programmes.getAdapter().getCount(); i++) {
            rows.add(((HashMap<?, ?>) programmes.getAdapter().getItem(i)).get("name").toString());
        }
        // Only a real programme list has a first row to play; a message-only result holds just the
        // info text.
        if (rows.size() > 1) {
            programmes.performItemClick(null, 0, 0);
            Intent play = shadowOf(app).getNextStartedActivity();
            assertEquals(server.url() + "/live/alice/secret/101.ts", play.getStringExtra("streamurl"));
        }
        return rows;
    }

    @Test
    public void guideShowsTheChannelsProgrammesInOrderWithTheShift() throws Exception {
        // The programmes are written out of order and include one for another channel, so the
        // expected rows show both sorting by start and filtering by channel.
        writeGuide("<programme start=\"20261216100000 +0000\" stop=\"20261216110000 +0000\" channel=\"a.stub\"><title>Late</title></programme>\n"
                + "<programme start=\"20261216090000 +0000\" stop=\"20261216100000 +0000\" channel=\"a.stub\"><title>Early</title></programme>\n"
                + "<programme start=\"20261216090000 +0000\" stop=\"20261216100000 +0000\" channel=\"b.stub\"><title>Other</title></programme>\n");
        // A shift of -1 hour and -30 minutes moves the 09:00 and 10:00 +0000 starts ninety minutes
        // earlier, which gives the 07:30 and 08:30 rows expected below.
        prefs.edit().putString("timeShiftHR", "-1").putString("timeShiftMin", "-30").commit();
        // The empty first element is the info text, which stays blank when programmes are listed.
        assertEquals(List.of("", "07:30 - 08:30  Early", "08:30 - 09:30  Late"), guideOf("a.stub"));
    }

    @Test
    public void noProgrammesAndNoGuideAreToldApartFromAnError() throws Exception {
        writeGuide("<programme start=\"20261216090000 +0000\" stop=\"20261216100000 +0000\" channel=\"b.stub\"><title>Other</title></programme>\n");
        // Only another channel's programme exists, so the no-programmes message shows, not the
        // no-guide one.
        assertEquals(List.of("No programmes for this channel."), guideOf("a.stub"));
        // Both the file and the stored guide must be cleared to reach the never-downloaded
        // message.
        Config.epgFile().delete();
        new com.synolix.thegoattv.database.ChannelDatabase(app).clearEpg();
        assertEquals(List.of("No guide has been downloaded yet. Update the contents from Settings."), guideOf("a.stub"));
        // A truncated element with an unparsable start gives the read-error message instead of
        // either empty case.
        writeGuide("<programme start=\"not a time\"");
        assertEquals(List.of("The guide could not be read."), guideOf("a.stub"));
    }

    private Dialog timeShiftDialog() {
        addAccount("Home", "alice", "secret");
        SettingsMenuActivity settings = Robolectric.buildActivity(SettingsMenuActivity.class).setup().get();
        return openTile(settings, settings.getString(R.string.xc_epg_time_shift));
    }

    @Test
    public void autoStoresTheZonesOffset() {
        // Kolkata is five and a half hours ahead, shown as 5 Hr 30 Min.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Dialog dialog = timeShiftDialog();
        dialog.findViewById(R.id.btn_auto).performClick();
        assertEquals("5 Hr 30 Min", ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        // St. John's has a minus thirty minute part in both standard and daylight time. The hours
        // are computed from the current offset because daylight time changes them.
        TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
        dialog.findViewById(R.id.btn_auto).performClick();
        dialog.findViewById(R.id.btn_close).performClick();
        // Integer division truncates toward zero: -210 minutes gives -3 hours and -150 gives -2,
        // with the -30 minute part stored separately.
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        assertEquals(String.valueOf(minutes / 60), prefs.getString("timeShiftHR", null));
        assertEquals("-30", prefs.getString("timeShiftMin", null));
    }

    @Test
    public void plusAndMinusAreStoredOnClose() {
        Dialog dialog = timeShiftDialog();
        // One minus step from zero gives -0.5 hours, stored as 0 hours and -30 minutes.
        dialog.findViewById(R.id.btn_minus).performClick();
        dialog.findViewById(R.id.btn_close).performClick();
        assertEquals("0", prefs.getString("timeShiftHR", null));
        assertEquals("-30", prefs.getString("timeShiftMin", null));

        // Reopened, the dialog steps from the stored -0.5.
        dialog = timeShiftDialog();
        // Four half-hour steps take -0.5 to 1.5, shown as 1 Hr 30 Min.
        dialog.findViewById(R.id.btn_add).performClick();
        dialog.findViewById(R.id.btn_add).performClick();
        dialog.findViewById(R.id.btn_add).performClick();
        dialog.findViewById(R.id.btn_add).performClick();
        assertEquals("1 Hr 30 Min", ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        dialog.findViewById(R.id.btn_close).performClick();
        assertEquals("1", prefs.getString("timeShiftHR", null));
        assertEquals("30", prefs.getString("timeShiftMin", null));
    }
}
