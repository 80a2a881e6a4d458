/*
 * Drives ChannelListActivity and PlayStreamEPGActivity against the StubServer's lists. open()
 * loads the account and lists once, sets Config.contentType and builds the screen; click() taps a
 * row and waits; played() takes the started player intent and returns its stream URL. The tests
 * cover each content type, catch-up through the guide file, touch handling, parental locks,
 * favourites, and which player engine Settings or Config selects. Expected URLs follow the
 * server/kind/user/password/id.extension form.
 */
package com.synolix.thegoattv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.synolix.thegoattv.database.ChannelDatabase;
import com.synolix.thegoattv.database.ParentalControlDatabase;
import com.synolix.thegoattv.util.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChannelListTest extends AppTestBase {

    private ChannelListActivity open(String contentType, String forFavorNot) throws Exception {
        // Lists are fetched only while the channel table is empty, so a second open() in one test
        // reuses them.
        if (new ChannelDatabase(app).getChannelCount() == 0) {
            addAccount("Home", "alice", "secret");
            fillLists();
        }
        // Set before the build; the intent carries only forFavorNot.
        Config.contentType = contentType;
        Intent intent = new Intent(app, ChannelListActivity.class).putExtra("forFavorNot", forFavorNot);
        ChannelListActivity activity = Robolectric.buildActivity(ChannelListActivity.class, intent).setup().get();
        // Waits until the channel list has an adapter before any test reads it.
        waitFor(() -> activity.channelListView.getAdapter() != null);
        return activity;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are HashMaps; the category list is read by category_name, every other list by
            // name.
            names.add(((java.util.HashMap<?, ?>) list.getAdapter().getItem(i)).get(list.getId() == R.id.listViewCat ? "category_name" : "name").toString());
        }
        return names;
    }

    /** Chooses a row and waits for the item list to change or the player to open. */
    private void click(ListView list, int position) throws Exception {
        ListView items = ((android.app.Activity) list.getContext()).findViewById(R.id.listViewChVod);
        // The current adapter is kept so that a replaced one, or a started activity, shows the
        // click took effect.
        Object before = items.getAdapter();
        list.getOnItemClickListener().onItemClick(list, null, position, position);
        // peek leaves the intent queued for played() to take.
        waitFor(() -> items.getAdapter() != before || shadowOf(app).peekNextStartedActivity() != null);
    }

    private String played() {
        // getNextStartedActivity removes the intent, so each call reads the next started screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayStreamEPGActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("streamurl");
    }

    @Test
    public void liveAndRadioListTheirStreamsAndPlayTheLiveUrl() throws Exception {
        ChannelListActivity tv = open("TV", "no");
        assertEquals(List.of("News", "Sports", "Radio"), names(tv.categoryListView));
        assertEquals(List.of("News One", "World News"), names(tv.channelListView));
        // Row 1 is World News; its stream id 102 with extension ts makes the expected URL.
        click(tv.channelListView, 1);
        assertEquals(server.url() + "/live/alice/secret/102.ts", played());

        Config.contentType = "RADIO";
        ChannelListActivity radio = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        waitFor(() -> radio.channelListView.getAdapter() != null);
        // Radio starts with no channels until the third category, Radio, is chosen.
        assertEquals(List.of(), names(radio.channelListView));
        click(radio.categoryListView, 2);
        assertEquals(List.of("Jazz Radio"), names(radio.channelListView));
    }

    @Test
    public void moviesPlayTheirFileAndSeriesPlayAnEpisode() throws Exception {
        ChannelListActivity vod = open("VOD", "no");
        assertEquals(List.of("Action", "Comedy"), names(vod.categoryListView));
        click(vod.channelListView, 0);
        assertEquals(server.url() + "/movie/alice/secret/201.mp4", played());

        Config.contentType = "SERIES";
        ChannelListActivity series = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        waitFor(() -> series.channelListView.getAdapter() != null);
        assertEquals(List.of("City Lights"), names(series.channelListView));
        click(series.channelListView, 0);
        // Tapping a series swaps the list for its episodes, and the second episode plays its mkv
        // file.
        assertEquals(List.of("S1 E1 Pilot", "S1 E2 Second Night"), names(series.channelListView));
        click(series.channelListView, 1);
        assertEquals(server.url() + "/series/alice/secret/402.mkv", played());
    }

    @Test
    public void catchUpListsArchivedChannelsAndPlaysAPastProgrammeThroughTimeshift() throws Exception {
        // Current time floored to the hour, so 14:37 becomes 14:00; the programmes sit two to one
        // hour before it and one to two hours after.
        long hour = System.currentTimeMillis() / 3600000L * 3600000L;
        // Z writes the local offset, so the guide times name the same instants in any device zone.
        SimpleDateFormat xmltv = new SimpleDateFormat("yyyyMMddHHmmss Z");
        writeGuide("<programme start=\"" + xmltv.format(new Date(hour - 7200000L)) + "\" stop=\"" + xmltv.format(new Date(hour - 3600000L))
                + "\" channel=\"news1.stub\"><title>Past Show</title></programme>\n<programme start=\"" + xmltv.format(new Date(hour + 3600000L))
                + "\" stop=\"" + xmltv.format(new Date(hour + 7200000L)) + "\" channel=\"news1.stub\"><title>Later Show</title></programme>\n");
        ChannelListActivity catchup = open("CATCHUP", "no");
        assertEquals(List.of("News One"), names(catchup.channelListView));
        click(catchup.channelListView, 0);
        // One programme remains, and the expected URL below carries Past Show's start, so the
        // later one is left out.
        assertEquals(1, catchup.channelListView.getAdapter().getCount());
        click(catchup.channelListView, 0);
        SimpleDateFormat start = new SimpleDateFormat("yyyy-MM-dd:HH-mm");
        // The start is formatted in UTC as yyyy-MM-dd:HH-mm inside the timeshift path.
        start.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(server.url() + "/timeshift/alice/secret/60/" + start.format(new Date(hour - 7200000L)) + "/101.ts", played());
    }

    @Test
    public void categoryListTakesATapOnlyWhenReleasedOnTheRowItWasPressedOn() throws Exception {
        ChannelListActivity tv = open("TV", "no");
        ListView categories = tv.categoryListView;
        // Measuring and laying out at 400 by 600 px gives the rows fixed positions, so their tops
        // can be read.
        categories.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        categories.layout(0, 0, 400, 600);
        // Five pixels below each row's top lands inside that row.
        float row0 = categories.getChildAt(0).getTop() + 5, row1 = categories.getChildAt(1).getTop() + 5;
        touch(categories, MotionEvent.ACTION_DOWN, row1);
        // Pressed on row 1 and released on row 0, so no category is chosen and the position stays
        // 0.
        touch(categories, MotionEvent.ACTION_UP, row0);
        assertEquals(0, Config.selectedCategoryPosition);
        touch(categories, MotionEvent.ACTION_DOWN, row1);
        touch(categories, MotionEvent.ACTION_UP, row1);
        assertEquals(1, Config.selectedCategoryPosition);
    }

    private static void touch(ListView list, int action, float y) {
        // Both times are 0 and x is 10; only action and y vary between events.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
        // Advancing the main looper's clock by a second lets the list's delayed touch callbacks
        // run before the next event.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void lockedCategoryIsLeftOutWhileTheLockIsOn() throws Exception {
        String accountId = addAccount("Home", "alice", "secret");
        // Locks category "10" of VOD for this account; the expected lists show it is Action.
        new ParentalControlDatabase(app).setLockStatus("10", "VOD", accountId, "yes");
        Config.parentalLockState = "locked";
        assertEquals(List.of("Comedy"), names(open("VOD", "no").categoryListView));
        Config.parentalLockState = "unlokced";
        assertEquals(List.of("Action", "Comedy"), names(open("VOD", "no").categoryListView));
    }

    @Test
    public void longPressAddsAndRemovesAFavourite() throws Exception {
        ChannelListActivity tv = open("TV", "no");
        // A long press on row 1, World News, adds it to favourites.
        tv.channelListView.getOnItemLongClickListener().onItemLongClick(tv.channelListView, null, 1, 1);
        ChannelListActivity favourites = open("TV", "yes");
        assertEquals(List.of("Favorites"), names(favourites.categoryListView));
        assertEquals(List.of("World News"), names(favourites.channelListView));

        Object before = favourites.channelListView.getAdapter();
        // A long press on the only favourite removes it; the list is rebuilt, which the wait
        // detects.
        favourites.channelListView.getOnItemLongClickListener().onItemLongClick(favourites.channelListView, null, 0, 0);
        waitFor(() -> favourites.channelListView.getAdapter() != before);
        assertEquals(List.of(), names(favourites.channelListView));
    }

    /** Chooses the first item of the content type's list and opens the player it starts. */
    private PlayStreamEPGActivity playFirst(String contentType) throws Exception {
        click(open(contentType, "no").channelListView, 0);
        // The player is built from the intent the list started, consuming it.
        return Robolectric.buildActivity(PlayStreamEPGActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void playerFollowsTheSettingsChoiceForTheStreamTypeElseConfig() throws Exception {
        addAccount("Home", "alice", "secret");
        SettingsMenuActivity settings = Robolectric.buildActivity(SettingsMenuActivity.class).setup().get();
        ((RadioGroup) openTile(settings, "PLAYER").findViewById(R.id.rbg_tv)).check(R.id.rb_tv_vlc);
        PlayStreamEPGActivity tv = playFirst("TV");
        assertEquals(server.url() + "/live/alice/secret/101.ts", tv.vlcPlayer.getMedia().getUri().toString());
        // The engine that is not chosen is never created, so its field stays null.
        assertNull(tv.exoPlayer);
        PlayStreamEPGActivity movie = playFirst("VOD");
        assertEquals(server.url() + "/movie/alice/secret/201.mp4", movie.exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString());
        assertNull(movie.vlcPlayer);
    }

    @Test
    public void hlsStreamTypePlaysTheLiveM3u8WithExoPlayer() throws Exception {
        addAccount("Home", "alice", "secret");
        SettingsMenuActivity settings = Robolectric.buildActivity(SettingsMenuActivity.class).setup().get();
        // Choosing HLS changes the live extension from ts to m3u8.
        openTile(settings, "STREAM TYPE").findViewById(R.id.btn_stream_type_hls).performClick();
        PlayStreamEPGActivity tv = playFirst("TV");
        assertEquals(server.url() + "/live/alice/secret/101.m3u8", tv.exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void playerHandsTheUrlToTheEngineThatConfigNames() {
        // The intent is built by hand, so this covers the player alone, without a list screen.
        Intent intent = new Intent(app, PlayStreamEPGActivity.class).putExtra("name", "News One").putExtra("streamurl", server.url() + "/live/a/b/101.ts");
        Config.player = "EXO";
        Config.resizeMode = 0;
        PlayStreamEPGActivity exo = Robolectric.buildActivity(PlayStreamEPGActivity.class, intent).setup().get();
        ExoPlayer player = exo.exoPlayer;
        assertEquals(server.url() + "/live/a/b/101.ts", player.getCurrentMediaItem().localConfiguration.uri.toString());
        // Resize mode 0 is expected to give ExoPlayer's scale-to-fit scaling.
        assertEquals(C.VIDEO_SCALING_MODE_SCALE_TO_FIT, player.getVideoScalingMode());
        assertNull(exo.vlcPlayer);

        Config.player = "VLC";
        PlayStreamEPGActivity vlc = Robolectric.buildActivity(PlayStreamEPGActivity.class, intent).setup().get();
        assertEquals(server.url() + "/live/a/b/101.ts", vlc.vlcPlayer.getMedia().getUri().toString());
        // VLC is expected to be playing right after setup, with no user action.
        assertEquals(true, vlc.vlcPlayer.isPlaying());
        assertNull(vlc.exoPlayer);
    }
}
