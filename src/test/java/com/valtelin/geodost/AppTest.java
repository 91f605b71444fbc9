/*
 * A base class for the Robolectric screen tests, in which every test begins from the state of a
 * freshly started process and ends by closing its server. startApp resets the static AppData
 * fields and the other statics that Robolectric carries between tests. It then starts a new Feeds
 * and runs the splash's create and start. The helpers launch screens from explicit intents or from
 * the intent the previous screen started, asserting its class first, so tests follow the app's own
 * navigation.
 */
package com.valtelin.geodost;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.valtelin.geodost.ui.ReportDetails;
import com.valtelin.geodost.utils.AdvanceListAdapter;
import com.valtelin.geodost.utils.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts as the app does: AppData as a new process holds it, the splash's setup done,
 * and the app server answering on 127.0.0.1:80 with what the test gives it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Feeds feeds;

    @Before
    public void startApp() throws Exception {
        // Robolectric keeps the app's static fields from test to test; a process starts clean.
        AppData.CategoryList.clear();
        AppData.videoList.clear();
        AppData.showVideoList.clear();
        AppData.playerList.clear();
        AppData.isAppStarting = true;
        AppData.isBulletinFirstAccess = true;
        AppData.isShowFirstAccess = true;
        AppData.currentCatPos = 0;
        AppData.userid = "";
        AppData.username = "";
        AppData.deviceID = "";
        AppData.imageLoaderVolley = null;
        AdvanceListAdapter.placeholder = null;
        ReportDetails.shareAlert = null;
        Settings.forceStopUpload = false;
        // A new Feeds is made for each test and closed again in stopServer.
        feeds = new Feeds();
        // the splash's own setup: sections, fonts, image sizes; stopped, so it opens no Headlines later on
        Robolectric.buildActivity(AppWindow.class).create().start().stop();
    }

    @After
    public void stopServer() {
        feeds.close();
    }

    /** A black PNG of that size, as the server sends a picture. */
    protected static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new BufferedImage is all zeros, hence black, and ImageIO encodes it as PNG bytes.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Starts the activity with the intent and lets it come up. */
    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, resume and becoming visible, so its
        // views are attached before the test reads them.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> screen) {
        // An explicit intent that names only the class, like a launch with no extras.
        return launch(screen, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen));
    }

    /** The drawer entry at that position, tapped on the screen, and the section it opened. */
    protected static <T extends Activity> T fromDrawer(Activity from, int position, Class<T> section) {
        // performItemClick runs the drawer's item click handling for that position directly.
        shadowOf((ListView) from.findViewById(R.id.listview_drawer)).performItemClick(position);
        return next(from, section);
    }

    /** The screen that the activity started last, launched as Android would launch it. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The test fails here if the started screen is not the expected one, before anything is
        // launched; when nothing was started the intent is null and this line throws.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return launch(screen, intent);
    }
}
