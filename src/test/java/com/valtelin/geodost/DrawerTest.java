/*
 * Exercises the navigation drawer of six sections against the feed server stubbed in serve, which
 * fills Headlines before any test uses it. open reaches a section the way a user would: it
 * launches Headlines, waits for its top report title, then picks a drawer entry. SECTIONS maps
 * each drawer position to the activity expected there, and position 6 is the entry that clears
 * cached data. tap clicks a drawer row, rows counts a table's rows through DBHelper, and slid
 * steps the drawer's slide once per poll so Feeds.waitFor can see it open or close.
 */
package com.valtelin.geodost;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtelin.geodost.db.DBHelper;
import com.valtelin.geodost.ui.About;
import com.valtelin.geodost.ui.Headlines;
import com.valtelin.geodost.ui.PopularFeatured;
import com.valtelin.geodost.ui.Shows;
import com.valtelin.geodost.ui.Upload;
import com.valtelin.geodost.ui.Videos;
import com.valtelin.geodost.utils.BitmapCache;
import com.valtelin.geodost.utils.Drawer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's sections, About, clearing the cache and leaving a section with back. */
public class DrawerTest extends AppTest {
    /**
     * The tables the clear-cache entry must empty; each is checked for zero rows afterwards.
     */
    static final String[] TABLES = {"CATEGORY", "REPORT", "SHOW", "SHOW_VIDEO"};
    /**
     * Indexed by drawer position, so SECTIONS[i] is the activity the i-th entry starts: 0 is
     * Headlines and 5 is About.
     */
    @SuppressWarnings("unchecked")
    static final Class<? extends Drawer>[] SECTIONS = new Class[]{Headlines.class, Shows.class, Videos.class,
            PopularFeatured.class, Upload.class, About.class};

    /**
     * Runs before each test. Every section gets data: one headlines category, one headline report
     * with an image, one popular report, one show with one episode and one video clip.
     */
    @Before
    public void serve() throws Exception {
        feeds.answer("/api/mobile/categories/", "{\"categories\":[{\"remoteID\":3,\"name\":\"Pakistan\",\"isDefault\":1,\"sort_number\":1,\"type\":\"headlines\"}]}");
        feeds.answer("/api/mobile/headlines/", "{\"reports\":[{\"remoteID\":10,\"title\":\"Top story\",\"details\":\"d\",\"titleType\":\"\",\"position\":1,"
                + "\"topBitmapURL\":\"http://app.example/city.png\"}],\"to_delete\":[]}");
        feeds.answer("/api/mobile/popular/", "{\"reports\":[{\"remoteID\":20,\"title\":\"Popular\",\"details\":\"d\",\"titleType\":\"\",\"position\":1}],\"to_delete\":[]}");
        feeds.answer("/api/mobile/shows/", "{\"shows\":[{\"remoteID\":1,\"title\":\"Show\",\"sort_number\":1,"
                + "\"videos\":[{\"remoteID\":501,\"title\":\"Episode\",\"urlCdn\":\"http://app.example/v.mp4\"}]}],\"to_delete\":[]}");
        feeds.answer("/api/mobile/videos/", "{\"videos\":[{\"remoteID\":601,\"title\":\"Clip\",\"urlCdn\":\"http://app.example/c.mp4\"}],\"to_delete\":[]}");
        // Answers are keyed by path alone, so the headline report's topBitmapURL lands here
        // whatever its host, and gets the bytes of the image file.
        feeds.answer("/city.png", Files.readAllBytes(Paths.get("stubs/server/content/images/city.png")));
    }

    /** Section `section` as the app reaches it: Headlines first, then its drawer entry. */
    static Drawer open(int section) {
        // Headlines is launched even for section 0, because the other sections are reached only
        // through its drawer.
        Headlines headlines = launch(Headlines.class);
        TextView top = (TextView) headlines.findViewById(R.id.report_title);
        // A non-empty top title means the categories and headlines feeds were downloaded and shown
        // before the drawer is touched.
        Feeds.waitFor(() -> top.getText().length() > 0);
        if (section == 0) return headlines;
        return fromDrawer(headlines, section, SECTIONS[section]);
    }

    static void tap(Activity screen, int position) {
        // Rows count from 0 in SECTIONS order; row 6, one past About, is the clear-cache entry.
        shadowOf((ListView) screen.findViewById(R.id.listview_drawer)).performItemClick(position);
    }

    static long rows(String table) {
        // A fresh helper per call, closed by try-with-resources, so each poll reads the table as
        // it stands now.
        try (DBHelper db = new DBHelper(RuntimeEnvironment.getApplication())) {
            return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), table);
        }
    }

    /** Robolectric draws no frames: step the drawer's slide as each frame's computeScroll would. */
    static boolean slid(DrawerLayout drawer, boolean open) {
        // Each call advances the slide one step; returning false makes waitFor idle the looper and
        // call again until the drawer reaches the wanted state.
        drawer.computeScroll();
        return drawer.isDrawerOpen(GravityCompat.START) == open;
    }

    @Test
    public void aboutShowsTheDisclaimerAndTheVersion() {
        // Position 5 in SECTIONS is About.
        Drawer about = open(5);
        assertEquals(about.getString(R.string.disclaimer_msg), ((TextView) about.findViewById(R.id.disclaimer)).getText().toString());
        assertEquals("v1.0", ((TextView) about.findViewById(R.id.versionText)).getText().toString());
    }

    @Test
    public void eachEntryFromEachSectionOpensItsSectionOrClosesTheDrawer() {
        // Thirty-six combinations. Every pair opens its section afresh, because tapping another
        // entry finishes the screen.
        for (int from = 0; from < 6; from++) {
            for (int entry = 0; entry < 6; entry++) {
                Drawer screen = open(from);
                DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
                // The home button in the action bar opens the drawer.
                shadowOf(screen).clickMenuItem(android.R.id.home);
                Feeds.waitFor(() -> slid(drawer, true));
                tap(screen, entry);
                // Choosing the current section's own entry only slides the drawer shut: no
                // activity starts and the screen stays.
                if (entry == from) {
                    Feeds.waitFor(() -> slid(drawer, false));
                    assertNull(shadowOf(screen).getNextStartedActivity());
                    assertFalse(screen.isFinishing());
                } else {
                    // Any other entry starts that entry's activity and finishes the current
                    // screen.
                    assertEquals(SECTIONS[entry].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
                    assertTrue(screen.isFinishing());
                }
            }
        }
    }

    @Test
    public void clearingCachedDataEmptiesItAllAndEachSectionDownloadsAgain() {
        Drawer screen = open(0);
        Feeds.waitFor(() -> rows("REPORT") == 1 && BitmapCache.getInstance(null).size() > 0);
        // Visiting positions 1 to 3 (Shows, Videos, PopularFeatured) downloads their feeds. REPORT
        // then holds the headline plus the popular report, two rows.
        for (int section = 1; section <= 3; section++) {
            tap(screen, section);
            screen = next(screen, SECTIONS[section]);
        }
        Feeds.waitFor(() -> rows("REPORT") == 2 && !AppData.showVideoList.isEmpty() && !AppData.videoList.isEmpty());

        // Row 6 asks before clearing; the negative button must leave the stored reports as they
        // were.
        tap(screen, 6);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, rows("REPORT"));
        tap(screen, 6);
        // The positive button empties every table in TABLES, the bitmap cache and both in-memory
        // video lists.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        for (String table : TABLES) assertEquals(table, 0, rows(table));
        assertEquals(0, BitmapCache.getInstance(null).size());
        assertTrue(AppData.videoList.isEmpty() && AppData.showVideoList.isEmpty());

        // feedOf[i] is the feed that section i requests; Headlines is detected by its categories
        // request.
        String[] feedOf = {"/api/mobile/categories/", "/api/mobile/shows/", "/api/mobile/videos/", "/api/mobile/popular/"};
        for (int section = 0; section <= 3; section++) {
            String feed = feedOf[section];
            // Each feed was already requested before the clear, so the wait looks for a count
            // above the one taken before the tap.
            long before = feeds.count(feed);
            tap(screen, section);
            screen = next(screen, SECTIONS[section]);
            Feeds.waitFor(() -> feeds.count(feed) > before);
        }
        // After the downloads, SHOW_VIDEO has two rows: the show's episode and the clip from the
        // videos feed.
        Feeds.waitFor(() -> rows("CATEGORY") == 1 && rows("REPORT") == 2 && rows("SHOW_VIDEO") == 2);
    }

    @Test
    public void backTwiceWithinFourSecondsLeavesEachSection() {
        // In every section the first back press only shows the toast. Once four seconds pass, the
        // next press counts as a first press again, and only a press right after that one finishes
        // the screen.
        for (int section = 0; section < 6; section++) {
            Drawer screen = open(section);
            screen.onBackPressed();
            assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            // Advances the paused looper's clock by four seconds, long enough for the first press
            // to expire.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
            screen.onBackPressed();
            assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
        }
    }
}
