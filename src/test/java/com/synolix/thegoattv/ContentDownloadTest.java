/*
 * Exercises the content download path against the stub server. The download activity fills the
 * channel, category and stream tables, writes the guide file and schedules the guide job. Home
 * reopens the download only once the stored download time is more than twelve hours old. The guide
 * job is driven through runJob, which backdates the guide time, empties the VOD table and then
 * reads success from whether the movie rows come back. The tests share prefs, the app and the
 * Config statics through AppTestBase, so each step sets the preferences it relies on before it
 * builds the next component.
 */
package com.synolix.thegoattv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.synolix.thegoattv.database.ChannelDatabase;
import com.synolix.thegoattv.services.EPGJobService;
import com.synolix.thegoattv.updatecontents.UpdateContents;
import com.synolix.thegoattv.util.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ContentDownloadTest extends AppTestBase {

    /**
     * Formats the current time minus whole hours in the month/day/year 24-hour pattern that the
     * preferences hold. The long literal keeps hours * 3600000 in long arithmetic, so a large hour
     * count cannot overflow int.
     */
    private static String hoursAgo(int hours) {
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - hours * 3600000L));
    }

    @Test
    public void downloadFillsListsAndGuideThenHomeWaitsTwelveHours() throws Exception {
        addAccount("Home", "alice", "secret");
        // Deleting the guide file first means the later length check proves that this run wrote
        // it.
        Config.epgFile().delete();
        UpdateContents download = Robolectric.buildActivity(UpdateContents.class).setup().get();
        waitFor(download::isFinishing);

        ChannelDatabase db = new ChannelDatabase(app);
        assertEquals(4, db.getChannelCount());
        assertEquals(3, db.getLiveCategories().size());
        assertEquals(2, db.getStreams("movie", null, "ASC").size());
        assertEquals("City Lights", db.getStreams("series", "20", "ASC").get(0).getName());
        assertTrue(Config.epgFile().length() > 0);
        assertEquals("yes", prefs.getString("epg_manual_download", null));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(EPGJobService.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());

        // With the user report off, home's only reason to start an activity is the download-age
        // check. Exactly twelve hours is still inside the wait, so nothing starts.
        prefs.edit().putString("updateuserinfo_enabled", "no").putString("tvvodseries_dl_time", hoursAgo(12)).commit();
        Robolectric.buildActivity(CategoriesActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Thirteen hours is past the limit, so home starts the download activity.
        prefs.edit().putString("tvvodseries_dl_time", hoursAgo(13)).commit();
        Robolectric.buildActivity(CategoriesActivity.class).setup();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateContents.class.getName(), opened.getComponent().getClassName());
    }

    /** Runs the job with the guide downloaded that many hours ago; true when the chain refreshed. */
    private boolean runJob(int hours) throws Exception {
        String downloaded = hoursAgo(hours);
        prefs.edit().putString("epg_manual_download", "yes").putString("epg_dl_time", downloaded).commit();
        new ChannelDatabase(app).clearVod();
        // Captures the lock counter before the job runs. If the value is unchanged after the job
        // finishes, no refresh chain was started.
        int lock = Config.processRunning;
        EPGJobService service = Robolectric.buildService(EPGJobService.class).create().get();
        service.onStartJob(null);
        waitFor(() -> shadowOf(service).getIsJobFinished());
        // A started chain holds the lock until its last step, which needs the main looper.
        if (Config.processRunning == lock) {
            return false;
        }
        // The stored guide time changing and the lock returning to zero together mark the end of
        // the started chain.
        waitFor(() -> !prefs.getString("epg_dl_time", "").equals(downloaded) && Config.processRunning == 0);
        // The VOD table was emptied above, so two movies again means the chain reloaded the lists.
        return new ChannelDatabase(app).getStreams("movie", null, "ASC").size() == 2;
    }

    @Test
    public void jobRefreshesOnlyAfterSixHoursAndWhenNoOtherRunHoldsTheLock() throws Exception {
        addAccount("Home", "alice", "secret");
        fillLists();
        // A guide six hours old is not enough for the job to refresh, while seven hours is.
        assertEquals(false, runJob(6));
        assertTrue(runJob(7));
        assertTrue(Config.epgFile().length() > 0);
        // A refused list keeps the stored channels.
        addAccount("Changed", "alice", "changed");
        assertEquals(false, runJob(7));
        assertEquals(4, new ChannelDatabase(app).getChannelCount());

        // Setting the lock by hand stands for another run in progress. The job must neither
        // refresh nor reset the lock, so it stays at one.
        Config.processRunning = 1;
        assertEquals(false, runJob(7));
        assertEquals(1, Config.processRunning);
    }
}
