/*
 * Checks how the splash AppWindow hands over to Headlines. The first test stubs two categories out
 * of sort order and waits for the splash to finish. It then expects the category strip ordered by
 * sort_number, the first tab colored, and the top story loaded. The second stops the splash before
 * it hands over and expects nothing to start until it is resumed, when it starts Headlines and
 * finishes.
 */
package com.valtelin.geodost;

import android.graphics.Color;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtelin.geodost.ui.Headlines;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {
    @Test
    public void splashHandsOverToHeadlinesWithTheServersTabs() {
        // World (sort_number 2) is listed before Pakistan (1), so the strip order must come from
        // sort_number, not from the list order.
        feeds.answer("/api/mobile/categories/", "{\"categories\":["
                + "{\"remoteID\":5,\"name\":\"World\",\"isDefault\":0,\"sort_number\":2,\"type\":\"headlines\"},"
                + "{\"remoteID\":3,\"name\":\"Pakistan\",\"isDefault\":1,\"sort_number\":1,\"type\":\"headlines\"}]}");
        feeds.answer("/api/mobile/headlines/", "{\"reports\":[{\"remoteID\":10,\"title\":\"Top story\"}],\"to_delete\":[]}");
        AppWindow splash = Robolectric.buildActivity(AppWindow.class).setup().get();
        // The splash finishes itself once it has started Headlines.
        Feeds.waitFor(splash::isFinishing);
        Headlines headlines = next(splash, Headlines.class);
        LinearLayout strip = (LinearLayout) headlines.findViewById(R.id.cat_strip);
        Feeds.waitFor(() -> strip.getChildCount() == 2);
        assertEquals("Pakistan", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("World", ((TextView) strip.getChildAt(1)).getText().toString());
        // The first tab, the selected one, is drawn in #f78b03.
        assertEquals(Color.parseColor("#f78b03"), ((TextView) strip.getChildAt(0)).getCurrentTextColor());
        TextView top = (TextView) headlines.findViewById(R.id.report_title);
        Feeds.waitFor(() -> "Top story".equals(top.getText().toString()));
    }

    @Test
    public void leavingTheSplashOpensNothingBehindTheUserAndComingBackOpensHeadlines() {
        ActivityController<AppWindow> splash = Robolectric.buildActivity(AppWindow.class).setup().pause().stop();
        // Three seconds pass on the main looper while the splash is stopped, and no start is
        // recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        // Coming back through restart and resume starts Headlines and finishes the splash.
        splash.restart().resume();
        next(splash.get(), Headlines.class);
        assertTrue(splash.get().isFinishing());
    }
}
