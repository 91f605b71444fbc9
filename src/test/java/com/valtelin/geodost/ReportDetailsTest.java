/*
 * Tests the ReportDetails pager as reached from Headlines and from the popular screen: which
 * report each entry shows, the page index, survival through recreation, the font size buttons and
 * the share dialog. report builds one report's JSON, deriving its position (id mod 3) and its
 * image and media paths from the id. headlines stubs three reports in category 3 and waits until
 * two of them fill the grid. fromGrid clicks a grid cell and returns the ReportDetails it started;
 * page waits for the pager and returns the fragment view it is on. share opens the share menu and
 * clicks one button; the tests then read the activities started.
 */
package com.valtelin.geodost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtelin.geodost.ui.Headlines;
import com.valtelin.geodost.ui.PopularFeatured;
import com.valtelin.geodost.ui.ReportDetails;
import com.valtelin.geodost.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportDetailsTest extends AppTest {
    /**
     * position is id % 3, for example 10→1, 11→2, 12→0 and 40→1, 41→2, 42→0; the large image path
     * is /img/<id>.png and the media path /media/<id>.mp4.
     */
    static String report(int id, String title, String url, String type) {
        return "{\"remoteID\":" + id + ",\"title\":\"" + title + "\",\"details\":\"About " + title
                + "\",\"absoluteURL\":\"" + url + "\",\"smallBitmapURL\":\"\",\"largeBitmapURL\":\"http://app.example/img/" + id + ".png\",\"topBitmapURL\":\"\","
                + "\"location\":\"\",\"titleType\":\"" + type + "\",\"playURL\":\"http://app.example/media/" + id + ".mp4\",\"position\":" + id % 3 + "}";
    }

    /** Headlines showing three reports of Pakistan from the server: the newest on top, then 11 and 10 in the grid. */
    Headlines headlines() {
        return headlines(feeds);
    }

    /**
     * Static so other test classes holding their own Feeds can open the same Headlines.
     */
    static Headlines headlines(Feeds feeds) {
        feeds.answer("/api/mobile/categories/", "{\"categories\":[{\"remoteID\":3,\"name\":\"Pakistan\",\"isDefault\":1,\"sort_number\":1,\"type\":\"headlines\"}]}");
        // Report 12 has an empty absoluteURL, which the browser case of
        // shareWithoutFacebookShortUrlOrPageUrl relies on; 10 is the only video.
        feeds.answer("/api/mobile/headlines/", "{\"reports\":[" + report(10, "Ten", "http://app.example/r/10", "video") + ","
                + report(11, "Eleven", "http://app.example/r/11", "") + "," + report(12, "Twelve", "", "") + "],\"to_delete\":[]}");
        Headlines headlines = launch(Headlines.class);
        GridView grid = (GridView) headlines.findViewById(R.id.videosGridView);
        // A grid count of 2 means the top report is shown outside the grid and the rest are
        // loaded.
        Feeds.waitFor(() -> grid.getCount() == 2);
        return headlines;
    }

    /** ReportDetails opened from the grid item at that position. */
    static ReportDetails fromGrid(Activity list, int position) {
        GridView grid = (GridView) list.findViewById(R.id.videosGridView);
        // performItemClick passes the child view, position and adapter id to the item click
        // listener as a tap would.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        return next(list, ReportDetails.class);
    }

    /** The page the pager shows. */
    static View page(ReportDetails details) {
        ViewPager pager = (ViewPager) details.findViewById(R.id.pager);
        // The adapter is set and pages are added after the reports load, so the test waits for
        // both.
        Feeds.waitFor(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
        // Returns the view of the fragment at the current item, so calling page again after
        // setCurrentItem gives the new page.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    static TextView view(View page, int id) {
        return (TextView) page.findViewById(id);
    }

    static String text(View page, int id) {
        return view(page, id).getText().toString();
    }

    @Test
    public void topReportAndGridItemOpenThePagerOnThem() throws Exception {
        // The top report's large image is served as a 64x36 PNG, so a bitmap width of 64 shows
        // that image was loaded into the page.
        feeds.answer("/img/12.png", png(64, 36));
        Headlines headlines = headlines();
        headlines.findViewById(R.id.thumbnail).performClick();
        ReportDetails details = next(headlines, ReportDetails.class);
        View page = page(details);
        // Report 12 is the first of three pages, then 11, then 10.
        assertEquals("1/3", text(page, R.id.pager_index));
        assertEquals("Twelve", text(page, R.id.report_title));
        assertEquals("About Twelve", text(page, R.id.report_details));
        ImageView image = (ImageView) page.findViewById(R.id.report_bitmap);
        Feeds.waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64);
        ((ViewPager) details.findViewById(R.id.pager)).setCurrentItem(1);
        page = page(details);
        assertEquals("2/3", text(page, R.id.pager_index));
        assertEquals("Eleven", text(page, R.id.report_title));

        // Grid cell 1 holds report 10, the third page.
        page = page(fromGrid(headlines, 1));
        assertEquals("3/3", text(page, R.id.pager_index));
        assertEquals("Ten", text(page, R.id.report_title));
        // Report 10 has titleType video, so its page shows the play icon.
        assertEquals(View.VISIBLE, page.findViewById(R.id.play_icon).getVisibility());
    }

    @Test
    public void thePagerStaysOnTheReportThroughARotation() {
        Headlines headlines = headlines();
        GridView grid = (GridView) headlines.findViewById(R.id.videosGridView);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        // Built from the intent Headlines started, with a controller kept so the test can recreate
        // the activity.
        ActivityController<ReportDetails> details = Robolectric.buildActivity(ReportDetails.class, shadowOf(headlines).getNextStartedActivity()).setup();
        assertEquals("Eleven", text(page(details.get()), R.id.report_title));
        // recreate destroys and rebuilds the activity as a configuration change does; it must come
        // back on page 2/3 with report 11.
        details.recreate();
        View page = page(details.get());
        assertEquals("2/3", text(page, R.id.pager_index));
        assertEquals("Eleven", text(page, R.id.report_title));
        assertEquals("About Eleven", text(page, R.id.report_details));
    }

    @Test
    public void popularPagerFollowsThePositionOrder() {
        // No categories, so the popular feed is the only content; drawer item 3 opens
        // PopularFeatured.
        feeds.answer("/api/mobile/categories/", "{\"categories\":[]}");
        feeds.answer("/api/mobile/popular/", "{\"reports\":[" + report(40, "Forty", "", "") + "," + report(41, "Forty-one", "", "") + ","
                + report(42, "Forty-two", "", "") + "],\"to_delete\":[]}");
        Headlines headlines = launch(Headlines.class);
        PopularFeatured popular = fromDrawer(headlines, 3, PopularFeatured.class);
        GridView grid = (GridView) popular.findViewById(R.id.videosGridView);
        // Two of three popular reports are in the grid and one is shown above it.
        Feeds.waitFor(() -> grid.getCount() == 2);
        ReportDetails details = fromGrid(popular, 0);
        View page = page(details);
        // Pages follow position: 42 (0), 40 (1), 41 (2); grid cell 0 is report 40, so the pager
        // opens on page 2/3.
        assertEquals("2/3", text(page, R.id.pager_index));
        assertEquals("Forty", text(page, R.id.report_title));
        ((ViewPager) details.findViewById(R.id.pager)).setCurrentItem(0);
        assertEquals("Forty-two", text(page(details), R.id.report_title));
        ((ViewPager) details.findViewById(R.id.pager)).setCurrentItem(2);
        assertEquals("3/3", text(page(details), R.id.pager_index));
        assertEquals("Forty-one", text(page(details), R.id.report_title));
    }

    @Test
    public void fontSizeButtonsChangeTheStoredSizesAndTheVisiblePages() {
        Headlines headlines = headlines();
        ReportDetails details = fromGrid(headlines, 0);
        View page = page(details);
        // The default title size is 20.
        assertEquals(20f, view(page, R.id.report_title).getTextSize(), 0);
        page.findViewById(R.id.font_increase).performClick();
        page.findViewById(R.id.font_increase).performClick();
        // Each increase adds 1 to both sizes: the title goes 20→22 and the details 16→18, stored
        // where Utils reads them.
        assertEquals(22, Utils.getTitleTextSize(details));
        assertEquals(18, Utils.getDetailsTextSize(details));
        assertEquals(22f, view(page, R.id.report_title).getTextSize(), 0);
        assertEquals(18f, view(page, R.id.report_details).getTextSize(), 0);
        page.findViewById(R.id.font_decrease).performClick();
        // One decrease brings the title to 21 and the details to 17.
        assertEquals(21f, view(page, R.id.report_title).getTextSize(), 0);
        ((ViewPager) details.findViewById(R.id.pager)).setCurrentItem(2);
        // The third page, shown after the change, also takes the stored sizes.
        assertEquals(21f, view(page(details), R.id.report_title).getTextSize(), 0);
        assertEquals(17f, view(page(details), R.id.report_details).getTextSize(), 0);
        // the next launch keeps them
        assertEquals(21f, view(page(fromGrid(headlines, 1)), R.id.report_title).getTextSize(), 0);
    }

    /**
     * A minimal ResolveInfo naming a package and activity, so the shadow package manager answers
     * ACTION_SEND text/plain with that app.
     */
    static ResolveInfo app(String packageName, String activity) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activity;
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    AlertDialog share(ReportDetails details, int button) {
        // page waits for the pager, so the menu acts on a loaded report.
        page(details);
        shadowOf(details).clickMenuItem(R.id.shareReport);
        // The latest alert dialog is the share dialog the menu item opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(button).performClick();
        return dialog;
    }

    @Test
    public void shareSendsTheStoryByEmailFacebookTwitterOrBrowser() {
        // The shortener answer ends in a newline; the tweet later carries the short address
        // without it.
        feeds.answer("/api/mobile/shorten/", "http://app.example/s/1\n");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(getApplication().getPackageManager()).addResolveInfoForIntent(send, app("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler"));
        shadowOf(getApplication().getPackageManager()).addResolveInfoForIntent(send, app("com.twitter.android", "com.twitter.android.PostActivity"));
        ReportDetails details = fromGrid(headlines(), 0);

        AlertDialog dialog = share(details, R.id.btn_email);
        // The email choice starts a chooser wrapping an ACTION_SEND, then dismisses the dialog.
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Check out this story on GeoDost", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I'd like you to check out this story:\nhttp://app.example/r/11\n\nShared from GeoDost Android App", email.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(!dialog.isShowing());

        share(details, R.id.btn_facebook);
        // The resolved share app's component is targeted directly, with the title as subject and
        // the page address as text.
        Intent facebook = shadowOf(details).getNextStartedActivity();
        assertEquals("com.facebook.composer.shareintent.ImplicitShareIntentHandler", facebook.getComponent().getClassName());
        assertEquals("Eleven", facebook.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://app.example/r/11", facebook.getStringExtra(Intent.EXTRA_TEXT));

        share(details, R.id.btn_twitter);
        Intent twitter = shadowOf(details).getNextStartedActivity();
        // The resolved post activity is targeted by package and class, and the text is the title,
        // "\n\r", then the shortened address.
        assertEquals("com.twitter.android/com.twitter.android.PostActivity", twitter.getComponent().flattenToString());
        assertEquals("Eleven\n\rhttp://app.example/s/1", twitter.getStringExtra(Intent.EXTRA_TEXT));
        // The page address is URL-encoded into the shortener's query.
        assertEquals("url=http%3A%2F%2Fapp.example%2Fr%2F11", feeds.last("/api/mobile/shorten/").query);

        share(details, R.id.btn_open_in_browser);
        Intent browser = shadowOf(details).getNextStartedActivity();
        // The browser choice views the report's page address.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://app.example/r/11", browser.getDataString());
    }

    @Test
    public void shareWithoutFacebookShortUrlOrPageUrl() {
        // Only the post app resolves for ACTION_SEND, so the btn_facebook choice finds no app and
        // shows a message instead of starting anything.
        shadowOf(getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app("com.twitter.android", "com.twitter.android.PostActivity"));
        Headlines headlines = headlines();
        ReportDetails details = fromGrid(headlines, 0);
        share(details, R.id.btn_facebook);
        assertEquals("Please intall facebook app to share.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(details).getNextStartedActivity());
        // the shortener answers 404: the tweet carries the long URL
        share(details, R.id.btn_twitter);
        assertEquals("Eleven\n\rhttp://app.example/r/11", shadowOf(details).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // One request to the shortener was made; with no stubbed answer for it, the tweet fell
        // back to the long address.
        assertEquals(1, feeds.count("/api/mobile/shorten/"));
        // the top report has no URL: the browser button does nothing
        headlines.findViewById(R.id.thumbnail).performClick();
        AlertDialog dialog = share(next(headlines, ReportDetails.class), R.id.btn_open_in_browser);
        assertNull(shadowOf(details).getNextStartedActivity());
        // With no page address nothing starts and the share dialog stays open.
        assertTrue(dialog.isShowing());
    }

    static android.app.Application getApplication() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
