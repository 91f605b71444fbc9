/*
 * Drives GCM device registration and push-message handling end to end against the Feeds stub
 * server. serve runs before each test: it binds the "AppWindow" preferences and stubs categories
 * and headlines so Headlines can load. playServices installs a package under the Play services
 * name, which registration needs. start plays a fresh process (splash, then Headlines) and waits
 * for the top story. The registration tests then read registration_id and appVersion from those
 * preferences and inspect the recorded POSTs. receive pushes a RECEIVE broadcast through the
 * receiver and the intent service it starts, and returns the notifications posted.
 */
package com.valtelin.geodost;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.valtelin.geodost.GCM.GCMIntentService;
import com.valtelin.geodost.ui.Headlines;
import com.valtelin.geodost.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {
    /**
     * Path of the registration POST; the tests stub it and count or inspect the requests made to
     * it.
     */
    static final String REGISTER = "/api/mobile/push/register/android/";
    Application app;
    SharedPreferences prefs;

    @Before
    public void serve() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("AppWindow", Context.MODE_PRIVATE);
        // One default category, 3, so Headlines fetches headlines and shows report 10 as its top
        // story.
        feeds.answer("/api/mobile/categories/", "{\"categories\":[{\"remoteID\":3,\"name\":\"Pakistan\",\"isDefault\":1,\"sort_number\":1,\"type\":\"headlines\"}]}");
        feeds.answer("/api/mobile/headlines/", "{\"reports\":[{\"remoteID\":10,\"title\":\"Top story\"}],\"to_delete\":[]}");
    }

    void playServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Without this package the app registers nothing, as withoutPlayServicesNothingIsSent
        // checks.
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    /** A new process: the splash, then its Headlines with the top story shown. */
    void start() {
        Robolectric.buildActivity(AppWindow.class).create();
        Headlines headlines = launch(Headlines.class);
        TextView top = (TextView) headlines.findViewById(R.id.report_title);
        // Waiting for the title ensures the headline fetch has run before a test counts requests.
        Feeds.waitFor(() -> "Top story".equals(top.getText().toString()));
    }

    @Test
    public void firstHeadlinesRegistersTheDeviceOnceAndKeepsTheId() {
        playServices();
        feeds.answer(REGISTER, "OK");
        start();
        Feeds.waitFor(() -> prefs.contains("registration_id"));
        String id = prefs.getString("registration_id", null);
        // The id is stored with appVersion 1; a different stored version makes the next start
        // register again, as anIdStoredByAnotherVersionIsRegisteredAgain shows.
        assertEquals(1, prefs.getInt("appVersion", 0));
        Feeds.Request post = feeds.last(REGISTER);
        assertEquals("POST", post.method);
        // The body is the form field token holding the stored id, and the query carries version,
        // platform and this device's id.
        assertEquals("token=" + id, post.text());
        assertEquals("v=1.0&platform=android&appid=" + Utils.getDeviceId(app), post.query);

        // A second start fetches categories again, making two requests, but sends no second
        // registration because the stored id matches the version.
        start();
        Feeds.waitFor(() -> feeds.count("/api/mobile/categories/") == 2);
        assertEquals(1, feeds.count(REGISTER));
    }

    @Test
    public void withoutPlayServicesNothingIsSent() {
        start();
        assertEquals(0, feeds.count(REGISTER));
        assertFalse(prefs.contains("registration_id"));
    }

    @Test
    public void anIdStoredByAnotherVersionIsRegisteredAgain() {
        playServices();
        feeds.answer(REGISTER, "OK");
        // Seeds an id stored under version 0; since it is not 1, start must register again and
        // replace "old".
        prefs.edit().putString("registration_id", "old").putInt("appVersion", 0).commit();
        start();
        Feeds.waitFor(() -> !"old".equals(prefs.getString("registration_id", null)));
        assertEquals(1, prefs.getInt("appVersion", 0));
        assertEquals("token=" + prefs.getString("registration_id", null), feeds.last(REGISTER).text());
    }

    @Test
    public void aFailingServerGetsOneRetryAfterTheBackOffAndTheIdIsNotKept() throws Exception {
        playServices();
        // Every registration answers 500, so register fails on each attempt.
        feeds.answer(REGISTER, 500, "down");
        Headlines headlines = launch(Headlines.class);
        // The private task field is read by reflection because its return to null is the only sign
        // that register has finished retrying.
        Field task = Headlines.class.getDeclaredField("mGCMRegisterTask");
        task.setAccessible(true);
        // the registration task ends on the main looper once register has given up
        Feeds.waitFor(() -> {
            try {
                return task.get(headlines) == null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // Two requests: the first attempt plus one retry.
        assertEquals(2, feeds.count(REGISTER));
        // With two REGISTER requests, reduce gives the second time minus the first, the back-off
        // between attempts, which must be at least 2 and under 6 seconds.
        long backOff = feeds.requests.stream().filter(r -> r.path.equals(REGISTER)).mapToLong(r -> r.time).reduce((a, b) -> b - a).getAsLong();
        assertTrue(backOff >= 2000 && backOff < 6000);
        // A failed registration stores no id, so the next start tries again and succeeds once the
        // stub answers OK.
        assertFalse(prefs.contains("registration_id"));

        feeds.answer(REGISTER, "OK");
        start();
        Feeds.waitFor(() -> prefs.contains("registration_id"));
        assertEquals("token=" + prefs.getString("registration_id", null), feeds.last(REGISTER).text());
    }

    /** What GCM delivers: the broadcast, then the service the receiver started, run as Android runs it. */
    List<Notification> receive(Intent message) {
        // Robolectric registers manifest receivers by their actions alone, without android:permission,
        // so this broadcast reaches GCMBroadcastReceiver as GCM's (which holds c2dm SEND) would.
        app.sendBroadcast(message);
        // Idling runs the receiver, which starts the service and takes the wake lock.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // The lock stays held from the receiver until the service has handled the intent, which
        // the assertion after handleIntent checks.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Builds the service for the started intent and runs handleIntent synchronously on this
        // thread.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aPushMessageShowsANotificationThatOpensTheApp() throws Exception {
        // A message with a msg extra and no message_type is a plain message and must post exactly
        // one notification.
        List<Notification> shown = receive(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "Breaking news"));
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("GeoDost", shadowOf(notification).getContentTitle().toString());
        assertEquals("Breaking news", shadowOf(notification).getContentText().toString());
        // Sending the content intent records the activity it starts, which the shadow application
        // hands back next.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AppWindow.class.getName(), opened.getComponent().getClassName());
        // The app opens in a new task that replaces any existing one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, opened.getFlags());
    }

    @Test
    public void otherMessageTypesPostNothing() {
        // With message_type deleted_messages the service still runs and releases the wake lock,
        // but posts nothing.
        Intent deleted = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "x").putExtra("message_type", "deleted_messages");
        assertTrue(receive(deleted).isEmpty());
    }
}
