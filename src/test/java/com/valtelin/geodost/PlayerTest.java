/*
 * Checks that tapping a video opens MediaPlayerStreamer once the ad reports no fill, from report
 * details, a show or the Videos section. The player must play the right URL to its end and then
 * close; the tests also cover an ad answer that comes after the details closed and a player error.
 * player registers fake media for the URL with ShadowMediaPlayer, builds the started activity and
 * fires surfaceCreated by hand. playsToTheEnd then checks AppData.playerList and the data source,
 * and waits for playback and the finish. ReportDetailsTest supplies the headlines screen, whose
 * grid item 1 is the video report Ten.
 */
package com.valtelin.geodost;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.GridView;

import com.valtelin.geodost.ui.Headlines;
import com.valtelin.geodost.ui.MediaPlayerStreamer;
import com.valtelin.geodost.ui.ReportDetails;
import com.valtelin.geodost.ui.Shows;
import com.valtelin.geodost.ui.Videos;
import com.valtelin.geodost.utils.CustomPlayerView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppTest {
    /**
     * The one video the shows and videos feeds return. Its urlCdn is the stream the player must
     * open, and the Videos half of the test swaps its file name.
     */
    static final String VIDEO = "{\"remoteID\":501,\"title\":\"Episode\",\"date\":\"2026-12-01\",\"urlCdn\":\"http://app.example/media/e.mp4\",\"duration\":\"1:00\",\"thumbURL\":\"\"}";

    /** The player that the screen opened once the ad reported no fill, its surface created. */
    static MediaPlayerStreamer player(Activity from, String url, ShadowMediaPlayer.MediaInfo info) {
        // MediaInfo(1000, 10) gives a 1000 ms duration and a 10 ms preparation delay. It is
        // registered before the player sets this data source, so the shadow can use it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        // Opening the player waits on the ad answer, so this polls until an activity start is
        // queued.
        Feeds.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        MediaPlayerStreamer streamer = next(from, MediaPlayerStreamer.class);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(streamer.customPView)).getFakeSurfaceHolder();
        // Robolectric creates no surface, so each callback registered on the fake holder is called
        // as if the surface had just been created.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return streamer;
    }

    /** Asserts that the player plays the video at the URL, then closes at its end. */
    static void playsToTheEnd(MediaPlayerStreamer streamer, String url) {
        // A single tap queues exactly one entry.
        assertEquals(1, AppData.playerList.size());
        assertEquals(url, AppData.playerList.get(0).urlStream);
        MediaPlayer player = streamer.customPView.mPlayer;
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        // Playback starts; reaching the 1000 ms end in looper time then finishes the activity.
        Feeds.waitFor(player::isPlaying);
        Feeds.waitFor(streamer::isFinishing);
    }

    @Test
    public void videoReportPlaysAfterTheAdReportsNoFill() {
        ReportDetails details = ReportDetailsTest.fromGrid(ReportDetailsTest.headlines(feeds), 1);
        ReportDetailsTest.page(details).findViewById(R.id.play_icon).performClick();
        MediaPlayerStreamer streamer = player(details, "http://app.example/media/10.mp4", new ShadowMediaPlayer.MediaInfo(1000, 10));
        assertEquals("Ten", AppData.playerList.get(0).title);
        playsToTheEnd(streamer, "http://app.example/media/10.mp4");
    }

    /** The drawer entry at that position, opened from Headlines. */
    <T extends Activity> T section(int position, Class<T> screen) {
        feeds.answer("/api/mobile/categories/", "{\"categories\":[]}");
        Headlines headlines = launch(Headlines.class);
        T activity = fromDrawer(headlines, position, screen);
        GridView grid = (GridView) activity.findViewById(R.id.videosGridView);
        // Waits for the single video to reach the grid, then clicks its row as a user would.
        Feeds.waitFor(() -> grid.getCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        return activity;
    }

    @Test
    public void showVideoAndVideoPlayAfterTheAdReportsNoFill() {
        feeds.answer("/api/mobile/shows/", "{\"shows\":[{\"remoteID\":1,\"title\":\"Show\",\"about\":\"\",\"sort_number\":1,\"logo\":\"\",\"wallpaper\":\"\",\"videos\":[" + VIDEO + "]}],\"to_delete\":[]}");
        Shows shows = section(1, Shows.class);
        playsToTheEnd(player(shows, "http://app.example/media/e.mp4", new ShadowMediaPlayer.MediaInfo(1000, 10)), "http://app.example/media/e.mp4");

        // The same video under another file name, so the second player's source is told apart from
        // the first.
        feeds.answer("/api/mobile/videos/", "{\"videos\":[" + VIDEO.replace("e.mp4", "v.mp4") + "],\"to_delete\":[]}");
        Videos videos = section(2, Videos.class);
        playsToTheEnd(player(videos, "http://app.example/media/v.mp4", new ShadowMediaPlayer.MediaInfo(1000, 10)), "http://app.example/media/v.mp4");
    }

    @Test
    public void adAnswerAfterTheDetailsClosedPlaysNothing() {
        Headlines headlines = ReportDetailsTest.headlines(feeds);
        GridView grid = (GridView) headlines.findViewById(R.id.videosGridView);
        // Grid item 1 is the video report. The details activity is built from the started intent,
        // so the test controls its lifecycle and can destroy it before the ad answers.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        ActivityController<ReportDetails> details = Robolectric.buildActivity(ReportDetails.class, shadowOf(headlines).getNextStartedActivity()).setup();
        ReportDetailsTest.page(details.get()).findViewById(R.id.play_icon).performClick();
        // The screen is destroyed while the ad request is still pending.
        details.pause().stop().destroy();
        // A second of looper time lets any late ad answer arrive. Nothing must start, and no video
        // may be queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(details.get()).getNextStartedActivity());
        assertTrue(AppData.playerList.isEmpty());
    }

    @Test
    public void playerErrorShowsTheStreamingNote() {
        ReportDetails details = ReportDetailsTest.fromGrid(ReportDetailsTest.headlines(feeds), 1);
        ReportDetailsTest.page(details).findViewById(R.id.play_icon).performClick();
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 10);
        // The error fires 100 ms into playback with what MEDIA_ERROR_UNKNOWN and extra 0, and
        // these appear as the two codes in the toast checked below.
        info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        player(details, "http://app.example/media/10.mp4", info);
        Feeds.waitFor(() -> (CustomPlayerView.STREAMING_ERROR + "\nError Code: 1\nMedia Error Code:0").equals(ShadowToast.getTextOfLatestToast()));
    }
}
