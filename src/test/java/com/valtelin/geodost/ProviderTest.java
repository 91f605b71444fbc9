/*
 * Exercises the app's content provider through the application ContentResolver under Robolectric,
 * with FeedTest's insert, column and uri helpers seeding rows and reading one column back. The
 * first test seeds categories, reports, a show and show videos, then checks that each path pattern
 * selects and deletes only its own rows. The second checks two things: URI and method pairs the
 * provider does not serve throw UnsupportedOperationException, and a batch whose second step
 * throws leaves no row from its first step.
 */
package com.valtelin.geodost;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;

import com.valtelin.geodost.provider.HeadlineProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.valtelin.geodost.FeedTest.column;
import static com.valtelin.geodost.FeedTest.insert;
import static com.valtelin.geodost.FeedTest.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The content provider that the feeds are stored and read through. */
public class ProviderTest extends AppTest {
    /**
     * Fetched once per test instance, so every call in a test goes through the same resolver and
     * provider.
     */
    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void eachUriPatternReadsAndDeletesItsRows() {
        insert("category", "CAT_ID", 3, "TYPE", "headlines");
        insert("category", "CAT_ID", 8, "TYPE", "videos");
        insert("report", "REMOTE_ID", 10, "CAT_ID", 3, "TYPE", "headlines");
        insert("report", "REMOTE_ID", 11, "CAT_ID", 0, "TYPE", "popular");
        insert("show", "REMOTE_ID", 1);
        insert("showvideo", "REMOTE_ID", 501, "SHOW_ID", 1);
        insert("showvideo", "REMOTE_ID", 701, "SHOW_ID", 0);
        // The type/headlines path filters categories by TYPE, so CAT_ID 3 comes back and 8, whose
        // TYPE is videos, does not.
        assertEquals(List.of("3"), column("category/type/headlines", "CAT_ID", null));
        assertEquals(List.of("10"), column("category/3/report", "REMOTE_ID", null));
        // category/popular selects by the popular TYPE, so report 11 (CAT_ID 0) comes back and not
        // 10, which belongs to category 3.
        assertEquals(List.of("11"), column("category/popular", "REMOTE_ID", null));
        // showvideo/0 matches SHOW_ID 0, giving 701 and not 501, which belongs to show 1.
        assertEquals(List.of("701"), column("showvideo/0", "REMOTE_ID", null));
        // Each delete removes exactly one row: the videos category, report 11, video 501 by
        // SHOW_ID 1, and report 10 by the selection argument.
        assertEquals(1, resolver.delete(uri("category/type/videos"), null, null));
        assertEquals(1, resolver.delete(uri("category/popular"), null, null));
        assertEquals(1, resolver.delete(uri("showvideo/1"), null, null));
        assertEquals(1, resolver.delete(uri("report"), "REMOTE_ID=?", new String[]{"10"}));
        // the bare authority answers one row and leaves the tables alone
        assertEquals(1, resolver.delete(HeadlineProvider.BASE_CONTENT_URI, null, null));
        // Only category 3 survives, which shows the bare-authority delete left the category table
        // untouched.
        assertEquals(List.of("3"), column("category", "CAT_ID", null));
        assertEquals(List.of("701"), column("showvideo", "REMOTE_ID", null));
        // The show row is still there to delete, so showvideo/1 removed the video and not the
        // show.
        assertEquals(1, resolver.delete(uri("show"), null, null));
    }

    @Test
    public void otherUrisAreUnknownAndABatchRollsBackWhole() throws Exception {
        // Each lambda pairs a URI with a method the provider does not serve, and each must fail
        // with a message starting with "Unknown uri" or "Not yet".
        for (Runnable call : new Runnable[]{
                () -> resolver.insert(uri("category/3/report"), new ContentValues()),
                () -> resolver.query(uri("report/between/1/2"), null, null, null, null),
                () -> resolver.delete(uri("category/3/report"), null, null),
                () -> resolver.update(uri("report"), new ContentValues(), null, null)}) {
            try {
                call.run();
                // Reached only if the call returned normally.
                fail();
            } catch (UnsupportedOperationException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().matches("(Unknown uri|Not yet).*"));
            }
        }
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // The category insert is valid on its own, but the insert on showvideo/1 that follows it
        // throws, so applyBatch fails.
        batch.add(ContentProviderOperation.newInsert(uri("category")).withValue("CAT_ID", 4).build());
        batch.add(ContentProviderOperation.newInsert(uri("showvideo/1")).withValue("REMOTE_ID", 5).build());
        try {
            resolver.applyBatch("com.valtelin.geodost", batch);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        // No CAT_ID 4 row exists, so the first insert did not outlive the failed batch.
        assertEquals(List.of(), column("category", "CAT_ID", null));
    }
}
