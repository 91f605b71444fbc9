/*
 * Checks how each section downloads its feed from the stub server, stores it through the app's
 * content provider and shows it, including deletions, refresh, failed downloads and lifecycle
 * changes. The helpers build report JSON (reports), seed rows through HeadlineProvider URIs
 * (insert), read one column back in a chosen order (column), and read the screen: the top report
 * title, the grid titles and the category tabs. A typical test seeds stale rows, sets the server's
 * answers, opens a section, then uses Feeds.waitFor until the screen shows the expected content,
 * since downloads finish later than the launch.
 */
package com.valtelin.geodost;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtelin.geodost.provider.HeadlineProvider;
import com.valtelin.geodost.ui.Headlines;
import com.valtelin.geodost.ui.PopularFeatured;
import com.valtelin.geodost.ui.Shows;
import com.valtelin.geodost.ui.Videos;
import com.valtelin.geodost.utils.BaseAdapterItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feeds downloaded, stored and shown. */
public class FeedTest extends AppTest {
    /**
     * The three categories are out of sort order. World is the headlines default despite sort 2,
     * Pakistan sorts first, and Cricket has type videos, so Headlines must not take it.
     */
    static final String CATEGORIES = "{\"categories\":["
            + "{\"remoteID\":5,\"name\":\"World\",\"isDefault\":1,\"sort_number\":2,\"type\":\"headlines\"},"
            + "{\"remoteID\":3,\"name\":\"Pakistan\",\"isDefault\":0,\"sort_number\":1,\"type\":\"headlines\"},"
            + "{\"remoteID\":7,\"name\":\"Cricket\",\"isDefault\":0,\"sort_number\":3,\"type\":\"videos\"}]}";

    /**
     * Each item is "id:title:position". For example, reports("4", "10:Oldest:1") gives one report
     * with remoteID 10, title Oldest, position 1 and image path /images/10.png, and to_delete [4].
     * A title cannot hold a colon, because split would cut it.
     */
    static String reports(String toDelete, String... items) {
        StringBuilder json = new StringBuilder("{\"reports\":[");
        for (int i = 0; i < items.length; i++) {
            String[] f = items[i].split(":");  // id:title:position
            json.append(i > 0 ? "," : "").append("{\"remoteID\":").append(f[0]).append(",\"title\":\"").append(f[1])
                    .append("\",\"topBitmapURL\":\"http://app.example/images/").append(f[0]).append(".png\",\"position\":").append(f[2]).append("}");
        }
        // toDelete goes into the JSON as written, so several ids are passed as "1,2" and none as
        // "".
        return json + "],\"to_delete\":[" + toDelete + "]}";
    }

    static void insert(String path, Object... columns) {
        ContentValues values = new ContentValues();
        // Arguments alternate column name and value; every value is stored as its toString text,
        // so numbers go in as strings.
        for (int i = 0; i < columns.length; i += 2) values.put((String) columns[i], columns[i + 1].toString());
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri(path), values);
    }

    static Uri uri(String path) {
        // For example, "category/3/report" addresses category 3's reports under the provider's
        // base URI.
        return Uri.parse(HeadlineProvider.BASE_CONTENT_URI + "/" + path);
    }

    static List<String> column(String path, String column, String order) {
        List<String> values = new ArrayList<>();
        // order is handed to the provider as the sort order; null leaves the order to the
        // provider.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri(path), new String[]{column}, null, null, order)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    static List<String> titles(Activity screen) {
        // The grid holds every report after the top one (or every video). Titles are read through
        // the adapter, so rows not yet laid out still count.
        GridView grid = (GridView) screen.findViewById(R.id.videosGridView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) titles.add(((BaseAdapterItem) grid.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    static String topTitle(Activity screen) {
        return ((TextView) screen.findViewById(R.id.report_title)).getText().toString();
    }

    static TextView tab(Activity screen, int index) {
        // Tabs are the children of cat_strip in display order, so index 0 is the first by
        // sort_number. getChildAt returns null past the last tab, which the first test waits on.
        return (TextView) ((LinearLayout) screen.findViewById(R.id.cat_strip)).getChildAt(index);
    }

    Headlines headlines() {
        return launch(Headlines.class);
    }

    @Test
    public void categoriesOfTheSectionAreStoredAndShownInSortOrderWithTheDefaultHighlighted() {
        // Seeds a stale headlines category 9 that the feed no longer lists, and a category 8 of
        // type videos that belongs to another section.
        insert("category", "CAT_ID", 9, "NAME", "Gone", "TYPE", "headlines", "SORT_NUMBER", 1, "IS_DEFAULT", 0);
        insert("category", "CAT_ID", 8, "NAME", "Music", "TYPE", "videos", "SORT_NUMBER", 1, "IS_DEFAULT", 0);
        feeds.answer("/api/mobile/categories/", CATEGORIES).answer("/api/mobile/headlines/", reports("", "50:World news:1"));
        Headlines screen = headlines();
        Feeds.waitFor(() -> tab(screen, 1) != null);
        assertEquals("Pakistan", tab(screen, 0).getText().toString());
        assertEquals("World", tab(screen, 1).getText().toString());
        // The default category's tab takes the highlight colour; the other stays white.
        assertEquals(Color.parseColor("#f78b03"), tab(screen, 1).getCurrentTextColor());
        assertEquals(Color.WHITE, tab(screen, 0).getCurrentTextColor());
        // the stale headlines category is gone, the other section's stays, the feed's other type is not taken
        assertEquals(List.of("3", "5", "8"), column("category", "CAT_ID", "CAT_ID"));
        // the highlighted tab's reports are the ones downloaded and shown
        Feeds.waitFor(() -> "World news".equals(topTitle(screen)));
        // The reports request names the default category 5 as its first parameter.
        assertTrue(feeds.last("/api/mobile/headlines/").query.startsWith("cat=5&"));
    }

    Headlines headlinesOfPakistan(String reports) {
        feeds.answer("/api/mobile/categories/", "{\"categories\":[{\"remoteID\":3,\"name\":\"Pakistan\",\"isDefault\":1,\"sort_number\":1,\"type\":\"headlines\"}]}")
                .answer("/api/mobile/headlines/", reports);
        return headlines();
    }

    @Test
    public void theSubCategorysReportsAreDownloadedOnceStoredAndShownNewestFirst() {
        // Report 4 is stored beforehand and listed in to_delete, so the download must remove it.
        insert("report", "REMOTE_ID", 4, "CAT_ID", 3, "TITLE", "Withdrawn", "TYPE", "headlines");
        Headlines screen = headlinesOfPakistan(reports("4", "10:Oldest:1", "12:Newest:2", "11:Middle:3"));
        // Order follows remoteID, highest first, not position: 12 (position 2) is on top, then 11
        // (position 3) and 10 (position 1) fill the grid.
        Feeds.waitFor(() -> "Newest".equals(topTitle(screen)) && titles(screen).size() == 2);
        // The top report's image, /images/12.png, is downloaded exactly once.
        Feeds.waitFor(() -> feeds.count("/images/12.png") == 1);
        assertEquals(List.of("Middle", "Oldest"), titles(screen));
        // Report 4 is gone, and the three new ones are stored under category 3.
        assertEquals(List.of("10", "11", "12"), column("category/3/report", "REMOTE_ID", "REMOTE_ID"));
        screen.finish();
        // a later visit shows what is stored without downloading again
        Headlines again = headlines();
        Feeds.waitFor(() -> "Newest".equals(topTitle(again)));
        // Still one request: the second visit shows the stored rows without downloading again.
        assertEquals(1, feeds.count("/api/mobile/headlines/"));
    }

    @Test
    public void tappingAnotherTabShowsItsReports() throws Exception {
        // The 64-pixel width lets the check below tell the downloaded bitmap from a placeholder.
        feeds.answer("/api/mobile/categories/", CATEGORIES).answer("/api/mobile/headlines/", reports("", "50:World news:1"))
                .answer("/images/50.png", png(64, 36));
        Headlines screen = headlines();
        ImageView top = (ImageView) screen.findViewById(R.id.thumbnail);
        // Holds only once the title matches and the top image is the downloaded 64-wide bitmap.
        BooleanSupplier worldShown = () -> "World news".equals(topTitle(screen)) && top.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) top.getDrawable()).getBitmap().getWidth() == 64;
        Feeds.waitFor(worldShown);
        // the tab already shown, tapped: its top image is drawn again, not left on the placeholder
        tab(screen, 1).performClick();
        Feeds.waitFor(worldShown);
        // The new answer is set before tapping Pakistan, so its download returns Lahore (30) and
        // Karachi (31), and Karachi tops as the higher remoteID.
        feeds.answer("/api/mobile/headlines/", reports("", "30:Lahore news:1", "31:Karachi news:2"));
        tab(screen, 0).performClick();
        Feeds.waitFor(() -> "Karachi news".equals(topTitle(screen)) && titles(screen).equals(List.of("Lahore news")));
        assertTrue(feeds.last("/api/mobile/headlines/").query.startsWith("cat=3&"));
        // The highlight moves to the tapped tab.
        assertEquals(Color.parseColor("#f78b03"), tab(screen, 0).getCurrentTextColor());
        assertEquals(Color.WHITE, tab(screen, 1).getCurrentTextColor());
    }

    @Test
    public void aGridRowThatShowedAVideoShowsNoPlayIconForAReport() {
        Headlines screen = ReportDetailsTest.headlines(feeds); // grid: Eleven, Ten (a video)
        // After refresh the feed has four reports: Thirteen tops, and the grid holds Twelve,
        // Eleven, Ten. Grid child 1 showed Ten, a video, before the refresh and now shows Eleven.
        feeds.answer("/api/mobile/headlines/", "{\"reports\":[" + ReportDetailsTest.report(10, "Ten", "", "video") + "," + ReportDetailsTest.report(11, "Eleven", "", "")
                + "," + ReportDetailsTest.report(12, "Twelve", "", "") + "," + ReportDetailsTest.report(13, "Thirteen", "", "") + "],\"to_delete\":[]}");
        shadowOf(screen).clickMenuItem(R.id.refreshReports);
        GridView grid = (GridView) screen.findViewById(R.id.videosGridView);
        // Waits until the three rows are laid out, so the play icons can be read from the child
        // views.
        Feeds.waitFor(() -> grid.getChildCount() == 3);
        assertEquals(List.of("Twelve", "Eleven", "Ten"), titles(screen));
        assertNull(((ImageView) grid.getChildAt(1).findViewById(R.id.play_icon)).getDrawable());
        assertNotNull(((ImageView) grid.getChildAt(2).findViewById(R.id.play_icon)).getDrawable());
    }

    @Test
    public void refreshDownloadsTheReportsAgain() {
        Headlines screen = headlinesOfPakistan(reports("", "10:First:1"));
        Feeds.waitFor(() -> "First".equals(topTitle(screen)));
        feeds.answer("/api/mobile/headlines/", reports("", "10:First:1", "11:Second:2"));
        shadowOf(screen).clickMenuItem(R.id.refreshReports);
        // The refresh asks for the same feed again; report 11 now tops and 10 drops into the grid.
        Feeds.waitFor(() -> "Second".equals(topTitle(screen)) && titles(screen).equals(List.of("First")));
    }

    @Test
    public void aFailedDownloadKeepsTheStoredReportsAndBadJsonIsTriedAgain() {
        insert("report", "REMOTE_ID", 4, "CAT_ID", 3, "TITLE", "Stored", "TYPE", "headlines");
        // The feed answers with text that is not JSON.
        Headlines screen = headlinesOfPakistan("not json");
        // The wait holds until no fragment tagged "task" remains, so the failed attempt has ended
        // before the screen is checked.
        Feeds.waitFor(() -> feeds.count("/api/mobile/headlines/") == 1 && screen.getSupportFragmentManager().findFragmentByTag("task") == null);
        assertEquals("Stored", topTitle(screen));
        // The category still counts as first access after the parse failure, so the next visit
        // downloads again.
        assertTrue(AppData.CategoryList.get("headlines").get(0).isFirstAccess);
        screen.finish();
        // A 500 status whose body would delete report 4 and add report 10. The body must be
        // ignored, so only report 4 remains.
        feeds.answer("/api/mobile/headlines/", 500, reports("4", "10:Error page:1"));
        Headlines again = headlines();
        Feeds.waitFor(() -> feeds.count("/api/mobile/headlines/") == 2 && again.getSupportFragmentManager().findFragmentByTag("task") == null);
        assertEquals("Stored", topTitle(again));
        assertEquals(List.of("4"), column("report", "REMOTE_ID", null));
    }

    @Test
    public void popularReplacesTheStoredPopularReportsInPositionOrder() {
        // A stale popular report under CAT_ID 0. The download replaces all popular reports even
        // though no to_delete lists it.
        insert("report", "REMOTE_ID", 50, "CAT_ID", 0, "TITLE", "Last week", "TYPE", "popular", "POSITION", 1);
        feeds.answer("/api/mobile/popular/", reports("", "61:Second:2", "62:First:1", "63:Third:3"));
        PopularFeatured screen = fromDrawer(headlines(), 3, PopularFeatured.class);
        // Popular orders by position, unlike headlines: First (position 1) tops, then Second and
        // Third.
        Feeds.waitFor(() -> "First".equals(topTitle(screen)) && titles(screen).size() == 2);
        assertEquals(List.of("Second", "Third"), titles(screen));
        assertEquals(List.of("61", "62", "63"), column("category/popular", "REMOTE_ID", "REMOTE_ID"));
        // The popular request carries six size parameters, each a whole number.
        assertTrue(feeds.last("/api/mobile/popular/").query.matches("hw=\\d+&hh=\\d+&htrw=\\d+&htrh=\\d+&hrdw=\\d+&hrdh=\\d+"));
        // On refresh, 64 takes position 1 and 62 moves to 2; 61 and 63 are no longer shown.
        feeds.answer("/api/mobile/popular/", reports("", "64:Breaking:1", "62:First:2"));
        shadowOf(screen).clickMenuItem(R.id.refreshReports);
        Feeds.waitFor(() -> "Breaking".equals(topTitle(screen)) && titles(screen).equals(List.of("First")));
    }

    @Test
    public void popularOpenedWithOtherExtrasShowsThePopularReports() {
        feeds.answer("/api/mobile/popular/", reports("", "62:First:1"));
        // Launched directly with a reportIndex extra instead of from the drawer; the screen must
        // still download and show popular reports.
        PopularFeatured screen = launch(PopularFeatured.class, new Intent(RuntimeEnvironment.getApplication(), PopularFeatured.class).putExtra("reportIndex", 0));
        Feeds.waitFor(() -> "First".equals(topTitle(screen)));
    }

    @Test
    public void showsAndTheFirstShowsVideosAreStoredAndShown() {
        // the feed lists show 2 first; the first show by sort_number is 1
        insert("show", "REMOTE_ID", 9, "TITLE", "Ended", "SORT_NUMBER", 0);
        // Show 0 holds the Videos section's videos, so it stays although the feed omits it. Show 9
        // is absent from the feed and is removed.
        insert("show", "REMOTE_ID", 0, "TITLE", "Videos", "SORT_NUMBER", 0);
        // Show 1's old episode 500 is replaced by the feed's list for show 1, and video 600 is
        // named in to_delete.
        insert("showvideo", "REMOTE_ID", 500, "SHOW_ID", 1, "TITLE", "Old episode");
        insert("showvideo", "REMOTE_ID", 600, "SHOW_ID", 0, "TITLE", "Withdrawn video");
        feeds.answer("/api/mobile/shows/", "{\"shows\":["
                + "{\"remoteID\":2,\"title\":\"Evening\",\"sort_number\":2,\"videos\":[{\"remoteID\":801,\"title\":\"Late\"}]},"
                + "{\"remoteID\":1,\"title\":\"Morning\",\"sort_number\":1,\"wallpaper\":\"http://app.example/images/w1.png\",\"videos\":["
                + "{\"remoteID\":501,\"title\":\"Monday\",\"date\":\"2026-12-01\"},{\"remoteID\":502,\"title\":\"Wednesday\",\"date\":\"2026-12-03\"}]}],\"to_delete\":[600]}");
        Shows screen = fromDrawer(headlines(), 1, Shows.class);
        Feeds.waitFor(() -> titles(screen).size() == 2);
        // The first show's videos appear with the later date first.
        assertEquals(List.of("Wednesday", "Monday"), titles(screen));
        // The wallpaper of show 1, first by sort_number, is downloaded.
        Feeds.waitFor(() -> feeds.count("/images/w1.png") == 1);
        assertEquals(List.of("0", "1", "2"), column("show", "REMOTE_ID", "REMOTE_ID"));
        // Only 501 and 502 remain: 500 was replaced, 600 deleted, and show 2's video 801 is not
        // stored.
        assertEquals(List.of("501", "502"), column("showvideo", "REMOTE_ID", "REMOTE_ID"));
        // This refresh has no to_delete, yet show 1's list is still replaced by the single new
        // video.
        feeds.answer("/api/mobile/shows/", "{\"shows\":[{\"remoteID\":1,\"sort_number\":1,\"videos\":[{\"remoteID\":503,\"title\":\"Friday\",\"date\":\"2026-12-05\"}]}]}");
        shadowOf(screen).clickMenuItem(R.id.refreshReports);
        Feeds.waitFor(() -> titles(screen).equals(List.of("Friday")));
    }

    @Test
    public void videosAreStoredUnderShowZeroAndShownNewestFirst() {
        feeds.answer("/api/mobile/videos/", "{\"videos\":[{\"remoteID\":701,\"title\":\"Rain\"},{\"remoteID\":702,\"title\":\"Sun\"}],\"to_delete\":[]}");
        Videos screen = fromDrawer(headlines(), 2, Videos.class);
        Feeds.waitFor(() -> titles(screen).size() == 2);
        // Sun, the higher remoteID, comes first.
        assertEquals(List.of("Sun", "Rain"), titles(screen));
        assertEquals(List.of("701", "702"), column("showvideo/0", "REMOTE_ID", "REMOTE_ID"));
        assertEquals(List.of("0"), column("show", "REMOTE_ID", null));
        // The videos request carries two size parameters.
        assertTrue(feeds.last("/api/mobile/videos/").query.matches("bw=\\d+&bh=\\d+"));
        // After this refresh only 703 is stored: 701 is in to_delete, and 702 goes too because the
        // feed no longer lists it.
        feeds.answer("/api/mobile/videos/", "{\"videos\":[{\"remoteID\":703,\"title\":\"Snow\"}],\"to_delete\":[701]}");
        shadowOf(screen).clickMenuItem(R.id.refreshReports);
        Feeds.waitFor(() -> titles(screen).equals(List.of("Snow")));
        assertEquals(List.of("703"), column("showvideo/0", "REMOTE_ID", "REMOTE_ID"));
    }

    @Test
    public void leavingVideosWhileTheyDownloadLetsARefreshDownloadThemLater() {
        feeds.answer("/api/mobile/videos/", "{\"videos\":[{\"remoteID\":701,\"title\":\"Rain\"}],\"to_delete\":[]}");
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the download does not get to run
        // setup runs the screen up to resumed, showing the progress dialog while the download is
        // held.
        ActivityController<Videos> videos = Robolectric.buildActivity(Videos.class).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The screen is stopped while the held download never ran.
        videos.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // The real executor is restored, so the refresh below actually runs.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        videos.restart().resume();
        // Coming back must not leave the progress dialog up, and the refresh below must still be
        // free to download.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(videos.get()).clickMenuItem(R.id.refreshReports);
        Feeds.waitFor(() -> titles(videos.get()).equals(List.of("Rain")));
    }

    @Test
    public void showsAndVideosKeepTheirGridsThroughARotation() {
        feeds.answer("/api/mobile/shows/", "{\"shows\":[{\"remoteID\":1,\"sort_number\":1,\"videos\":[{\"remoteID\":501,\"title\":\"Monday\"}]}]}")
                .answer("/api/mobile/videos/", "{\"videos\":[{\"remoteID\":701,\"title\":\"Rain\"}],\"to_delete\":[]}");
        headlines();
        ActivityController<Shows> shows = Robolectric.buildActivity(Shows.class).setup();
        Feeds.waitFor(() -> titles(shows.get()).equals(List.of("Monday")));
        // recreate rebuilds the activity as a rotation would, and the grid must show the same
        // videos again.
        shows.recreate();
        Feeds.waitFor(() -> titles(shows.get()).equals(List.of("Monday")));
        ActivityController<Videos> videos = Robolectric.buildActivity(Videos.class).setup();
        Feeds.waitFor(() -> titles(videos.get()).equals(List.of("Rain")));
        videos.recreate();
        Feeds.waitFor(() -> titles(videos.get()).equals(List.of("Rain")));
    }
}
