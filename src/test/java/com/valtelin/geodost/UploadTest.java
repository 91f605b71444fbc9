/*
 * Tests the Upload screen: sign in, sign up and sign out, choosing files from a gallery or the
 * camera, and posting them to the upload endpoints of the Feeds stub. Gallery is a test content
 * provider under gallery.test whose query gives a file path and name for media URIs and only a
 * name for document URIs. The shadow resolver streams the files' bytes, and the static gate can
 * hold those streams open. open stubs empty categories, registers the provider and three files,
 * reaches Upload from the Headlines drawer and keeps its controller in screen. The remaining
 * helpers type into fields, read the flipper's child, the latest alert's message and the list
 * rows, and choose answers a picker intent.
 */
package com.valtelin.geodost;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.valtelin.geodost.ui.Headlines;
import com.valtelin.geodost.ui.Upload;
import com.valtelin.geodost.utils.Settings;
import com.valtelin.geodost.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends AppTest {
    /** A gallery as the picker's result points into it: _data and _display_name, and the bytes; a document has no _data. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself;
         * uploadPostsEachFileWithTheDetails reads the served bytes back through the class to
         * compare them with the posts.
         */
        static final Map<String, byte[]> files = new HashMap<>();
        /**
         * When set, each stream open waits until it is counted down; when null there is no wait.
         */
        static CountDownLatch gate;

        /** The bytes, as the resolver streams them (a file descriptor's close needs java.io opened). */
        static void serve(String name, byte[] bytes) {
            files.put(name, bytes);
            // The same bytes are registered under both the media and the document URI, so either
            // kind of picker result can be read.
            for (Intent picked : new Intent[]{gallery(name), document(name)})
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                        .registerInputStreamSupplier(picked.getData(), () -> {
                            try {
                                // Blocks the thread reading the file, that is the upload, until
                                // the test counts the gate down.
                                if (gate != null) gate.await();
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                            return new ByteArrayInputStream(bytes);
                        });
        }

        @Override public boolean onCreate() { return true; }        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Document URIs answer only DISPLAY_NAME, so the screen must get the name without a
            // file path and read the bytes as a stream.
            if (uri.getPath().startsWith("/document/")) { // a document provider: no file path
                MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
                cursor.addRow(new Object[]{uri.getLastPathSegment()});
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA, OpenableColumns.DISPLAY_NAME});
            // For media/beach.png this gives DATA /storage/DCIM/beach.png and the name beach.png.
            cursor.addRow(new Object[]{"/storage/DCIM/" + uri.getLastPathSegment(), uri.getLastPathSegment()});
            return cursor;
        }

        /**
         * Other provider calls do nothing; the screen only queries and opens streams.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Kept so a test can pause, stop or destroy the very screen it opened.
     */
    private ActivityController<Upload> screen;

    /** Opens Upload from the drawer of Headlines, as the user does. */
    private Upload open() throws IOException {
        // An empty category list means Headlines loads no headlines.
        feeds.answer("/api/mobile/categories/", "{\"categories\":[]}");
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        // Reset because the static gate would otherwise carry over from
        // cancelUploadStopsTheRemainingFiles.
        Gallery.gate = null;
        Gallery.serve("beach.png", png(8, 6));
        Gallery.serve("clip.mp4", "clip-bytes".getBytes(StandardCharsets.UTF_8));
        Gallery.serve("rec.3gp", "rec-bytes".getBytes(StandardCharsets.UTF_8));
        Headlines headlines = launch(Headlines.class);
        // Drawer item 4 starts Upload; the started intent then builds it through its whole setup
        // lifecycle.
        shadowOf((ListView) headlines.findViewById(R.id.listview_drawer)).performItemClick(4);
        screen = Robolectric.buildActivity(Upload.class, shadowOf(headlines).getNextStartedActivity()).setup();
        return screen.get();
    }

    /** A user who signed in earlier, as the screen keeps him. */
    private Upload openSignedIn() throws IOException {
        // Stores a user id and name in the GEODOST preferences, which the screen reads on start as
        // a signed-in user.
        prefs().edit().putString("USERID", "7").putString("USERNAME", "Ali").commit();
        return open();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GEODOST", Context.MODE_PRIVATE);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int shown(Activity a) {
        // Child 0 is the upload form, 1 the sign-in view and 2 the sign-up view, as the tests use
        // them.
        return ((ViewFlipper) a.findViewById(R.id.flipper)).getDisplayedChild();
    }

    private static String note() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null when no alert exists or the latest one is dismissed, so a test can also assert that
        // no message is showing.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void waitForNote(String expected) {
        // Server answers come in from another thread, so the message is polled for.
        Feeds.waitFor(() -> expected.equals(note()));
    }

    /** Clicks the button with that label in the dialog on top. */
    private static void tap(String label) {
        // Idling the main looper afterwards runs work the click handler posted, such as the picker
        // start that choose reads.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String label) {
        // Depth-first search of the view tree; the first button whose trimmed text matches wins,
        // and null means none.
        if (view instanceof Button && ((Button) view).getText().toString().trim().equals(label)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    /** Opens the dialog of the button, taps the choice, and answers the intent it started. */
    private static void choose(Upload upload, int button, String choice, Intent result) {
        upload.findViewById(button).performClick();
        tap(choice);
        // The intent the choice started is answered with RESULT_OK and the given data, as the
        // returning picker or camera would.
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivity(), Activity.RESULT_OK, result);
    }

    private static Intent gallery(String name) {
        return new Intent().setData(Uri.parse("content://gallery.test/media/" + name));
    }

    private static Intent document(String name) {
        return new Intent().setData(Uri.parse("content://gallery.test/document/" + name));
    }

    private static Intent camera() {
        // The camera result carries a 40x30 bitmap in its "data" extra.
        return new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
    }

    private static List<String> items(Upload upload) {
        ListView list = (ListView) upload.findViewById(R.id.list);
        // Idling first lays out adapter changes; only rows laid out count, hence the taller screen
        // in chosenFilesAreListedOnceAndCanBeRemoved.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return names;
    }

    private List<Feeds.Request> posts() {
        // All upload requests in the order the stub recorded them.
        return feeds.requests.stream().filter(r -> r.path.startsWith("/mobile/post/")).toList();
    }

    private List<String> postPaths() {
        return posts().stream().map(r -> r.path).toList();
    }

    private static String bytes(byte[] data) {
        // ISO-8859-1 maps each byte to one char, so binary bodies and file bytes compare as
        // strings without loss.
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    private static int thumbnailRes(ListView list, int row) {
        // The resource id the row's thumbnail came from; -1 means it was not built from a
        // resource, as with a decoded picture.
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.thumbnail)).getDrawable()).getCreatedFromResId();
    }

    private static String field(String name, String value) {
        // One multipart field as it follows its name: the header end, a blank line, the value and
        // CRLF.
        return "name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
    }

    @Test
    public void signInShowsTheUploadViewAndKeepsTheUserAcrossARestart() throws IOException {
        Upload upload = open();
        assertEquals(1, shown(upload));
        // A success answer is the id and the name separated by a colon.
        feeds.answer("/mobile/login/", "7:Ali\n");
        type(upload, R.id.edit_username, "ali@mail.pk");
        type(upload, R.id.edit_password, "secret");
        upload.findViewById(R.id.button_login_login).performClick();
        waitForNote("Login complete\nYou are now logged in as Ali");
        // The form body is URL-encoded, so @ becomes %40.
        assertEquals("username=ali%40mail.pk&password=secret", feeds.last("/mobile/login/").text());
        assertEquals(0, shown(upload));
        assertEquals("Ali", text(upload, R.id.text_username));

        // The screen is destroyed and AppData's static user fields cleared, so the next Upload
        // must restore the user from preferences.
        screen.pause().stop().destroy();
        AppData.userid = "";
        AppData.username = "";
        Upload again = launch(Upload.class);
        assertEquals(0, shown(again));
        assertEquals("Ali", text(again, R.id.text_username));
        assertEquals("7", AppData.userid);
        // The sign-in field is refilled with the stored email.
        assertEquals("ali@mail.pk", text(again, R.id.edit_username));
    }

    @Test
    public void signInChecksTheFieldsAndEachServerAnswer() throws IOException {
        Upload upload = open();
        String invalid = "Please enter a valid username and password";
        type(upload, R.id.edit_username, "al");
        type(upload, R.id.edit_password, "secret");
        upload.findViewById(R.id.button_login_login).performClick();
        // A username of "al" fails the local check, shows an alert and sends nothing.
        assertEquals(invalid, note());
        tap("OK");
        type(upload, R.id.edit_username, "ali@mail.pk");
        type(upload, R.id.edit_password, "1234");
        upload.findViewById(R.id.button_login_login).performClick();
        // A 4-character password fails too, while the 5-character one below passes and reaches the
        // server.
        assertEquals(invalid, note());
        tap("OK");
        assertEquals(0, feeds.count("/mobile/login/"));

        // A 500 answer shows the failure alert and clears the password field.
        feeds.answer("/mobile/login/", 500, "Wrong password\n");
        type(upload, R.id.edit_password, "12345");
        upload.findViewById(R.id.button_login_login).performClick();
        waitForNote("Login failed.\nPlease verify username & password and try again.");
        tap("OK");
        assertEquals("", text(upload, R.id.edit_password));

        // With the stub closed the request cannot connect: the screen reports the server
        // unavailable and no progress dialog is left showing.
        feeds.close();
        type(upload, R.id.edit_password, "12345");
        upload.findViewById(R.id.button_login_login).performClick();
        waitForNote("Remote server is unavailable, please try again later");
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void signUpSignsTheNewUserIn() throws IOException {
        Upload upload = open();
        upload.findViewById(R.id.button_login_signup).performClick();
        assertEquals(2, shown(upload));
        feeds.answer("/mobile/signup/", "8:Sara\n");
        type(upload, R.id.edit_signup_name, "Sara");
        type(upload, R.id.edit_signup_email, "sara@mail.pk");
        type(upload, R.id.edit_signup_password, "secret1");
        upload.findViewById(R.id.button_signup_submit).performClick();
        waitForNote("Signup complete\nYou are now logged in as Sara");
        // The sign-up body holds name, email and password, form-encoded.
        assertEquals("name=Sara&email=sara%40mail.pk&password=secret1", feeds.last("/mobile/signup/").text());
        assertEquals(0, shown(upload));
        assertEquals("Sara", text(upload, R.id.text_username));
        // The id from the answer becomes the signed-in user.
        assertEquals("8", AppData.userid);
    }

    @Test
    public void signUpChecksTheFieldsAndEachServerAnswer() throws IOException {
        Upload upload = open();
        upload.findViewById(R.id.button_login_signup).performClick();
        // Each row is name, email, password and the expected alert: a 2-character name, an email
        // without @, "s@pk" and a 5-character password are each rejected before any request.
        String[][] cases = {
                {"Sa", "sara@mail.pk", "secret1", "Please enter a valid name"},
                {"Sara", "sara.mail.pk", "secret1", "Please enter a valid email address"},
                {"Sara", "s@pk", "secret1", "Please enter a valid email address"},
                {"Sara", "sara@mail.pk", "secre", "Password must be 6 characters long"}};
        for (String[] c : cases) {
            type(upload, R.id.edit_signup_name, c[0]);
            type(upload, R.id.edit_signup_email, c[1]);
            type(upload, R.id.edit_signup_password, c[2]);
            upload.findViewById(R.id.button_signup_submit).performClick();
            assertEquals(c[3], note());
            tap("OK");
        }
        assertEquals(0, feeds.count("/mobile/signup/"));

        // On a 500 answer the first line of the body is the alert, and the sign-up view stays
        // shown.
        feeds.answer("/mobile/signup/", 500, "E-mail already registered\nmore");
        type(upload, R.id.edit_signup_password, "secret1");
        upload.findViewById(R.id.button_signup_submit).performClick();
        waitForNote("E-mail already registered");
        tap("OK");
        assertEquals(2, shown(upload));

        // A success answer that is not an id and a name completes sign-up without signing in: the
        // sign-in view is shown and no user name is set.
        feeds.answer("/mobile/signup/", "Thanks, please confirm your e-mail\n");
        upload.findViewById(R.id.button_signup_submit).performClick();
        waitForNote("Signup complete.");
        assertEquals(1, shown(upload));
        assertEquals("", AppData.username);
    }

    @Test
    public void signOutShowsTheSignInViewWithTheStoredEmail() throws IOException {
        // The stored EMAIL is what the sign-in field shows after sign-out, even though the test
        // clears the field first.
        prefs().edit().putString("EMAIL", "ali@mail.pk").commit();
        Upload upload = openSignedIn();
        assertEquals(0, shown(upload));
        type(upload, R.id.edit_username, "");
        upload.findViewById(R.id.btn_logout).performClick();
        assertEquals(1, shown(upload));
        assertEquals("ali@mail.pk", text(upload, R.id.edit_username));
        // By the time the screen has stopped, USERNAME and USERID are stored empty.
        screen.pause().stop();
        assertEquals("", prefs().getString("USERNAME", null));
        assertEquals("", prefs().getString("USERID", null));
    }

    @Test
    @Config(qualifiers = "h800dp") // room for the four rows
    public void chosenFilesAreListedOnceAndCanBeRemoved() throws IOException {
        // With mounted storage the camera picture is saved in the activity's external cache dir,
        // where the assertion below finds it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Upload upload = openSignedIn();
        choose(upload, R.id.btn_pickfile, "Pick Picture", gallery("beach.png"));
        choose(upload, R.id.btn_pickfile, "Pick Video", gallery("clip.mp4"));
        choose(upload, R.id.btn_camera, "Take Picture", camera());
        choose(upload, R.id.btn_camera, "Record Video", gallery("rec.3gp"));
        // Picking beach.png a second time adds no row: four rows, not five.
        choose(upload, R.id.btn_pickfile, "Pick Picture", gallery("beach.png"));
        List<String> names = items(upload);
        assertEquals(4, names.size());
        assertEquals("beach.png", names.get(0));
        assertEquals("clip.mp4", names.get(1));
        // The camera bitmap is given a generated .jpg name and written to a non-empty file.
        assertTrue(names.get(2).endsWith(".jpg"));
        assertTrue(new File(upload.getExternalCacheDir(), names.get(2)).length() > 0);
        assertEquals("rec.3gp", names.get(3));
        ListView list = (ListView) upload.findViewById(R.id.list);
        assertEquals(-1, thumbnailRes(list, 0)); // the picture itself
        // Row 0 shows the picture itself; the video row shows the placeholder.
        assertEquals(R.drawable.ic_placeholder_small, thumbnailRes(list, 1));

        // The delete button asks for confirmation; after "Yes" clip.mp4 is gone and the other rows
        // keep their order.
        list.getChildAt(1).findViewById(R.id.delete_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap("Yes");
        assertEquals(List.of("beach.png", names.get(2), "rec.3gp"), items(upload));
    }

    @Test
    public void uploadPostsEachFileWithTheDetails() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Upload upload = openSignedIn();
        // answer returns the Feeds, so the three stubs chain.
        feeds.answer("/mobile/post/start/", "ok").answer("/mobile/post/more/", "ok").answer("/mobile/post/end/", "ok");
        choose(upload, R.id.btn_pickfile, "Pick Picture", gallery("beach.png"));
        choose(upload, R.id.btn_camera, "Take Picture", camera());
        // A document URI has no file path, so the video's bytes come only through the resolver
        // stream.
        choose(upload, R.id.btn_pickfile, "Pick Video", document("clip.mp4"));
        String photo = items(upload).get(1);
        type(upload, R.id.edit_details, "Flood in Swat");
        upload.findViewById(R.id.btn_upload).performClick();
        Feeds.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Upload complete".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));

        // Three files post to start, more and end in that order; the two-file cancel test answers
        // start and end only.
        assertEquals(List.of("/mobile/post/start/", "/mobile/post/more/", "/mobile/post/end/"), postPaths());
        byte[][] files = {Gallery.files.get("beach.png"), Files.readAllBytes(new File(upload.getExternalCacheDir(), photo).toPath()), Gallery.files.get("clip.mp4")};
        // The PNG and the camera picture go as image/jpeg and the .mp4 as video/3gp.
        String[] types = {"image/jpeg", "image/jpeg", "video/3gp"};
        for (int i = 0; i < 3; i++) {
            assertTrue(posts().get(i).contentType.startsWith("multipart/form-data; boundary="));
            String body = bytes(posts().get(i).body);
            assertTrue(body.contains(field("title", "Flood in Swat")));
            // Every post repeats the same fields: title from the details box, source "And", and
            // the signed-in user id.
            assertTrue(body.contains(field("source", "And")));
            assertTrue(body.contains(field("userid", "7")));
            assertTrue(body.contains("Content-Type: " + types[i] + "\r\n\r\n" + bytes(files[i]) + "\r\n"));
        }
        // After a complete upload both the details box and the file list are cleared.
        assertEquals("", text(upload, R.id.edit_details));
        assertEquals(List.of(), items(upload));
    }

    @Test
    public void uploadChecksAndAFailedPostKeepsItsFile() throws IOException {
        Upload upload = openSignedIn();
        // Details are checked before files; each failure shows a toast and posts nothing.
        upload.findViewById(R.id.btn_upload).performClick();
        assertEquals("Please enter details", ShadowToast.getTextOfLatestToast());
        type(upload, R.id.edit_details, "Flood in Swat");
        upload.findViewById(R.id.btn_upload).performClick();
        assertEquals("Please select an image/video", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), postPaths());

        // Robolectric's external storage is "removed": the camera picture goes by its name alone.
        // The first two posts fail, so the second starts again; the last ends.
        feeds.answer("/mobile/post/start/", 500, "Unknown user id").answer("/mobile/post/end/", "ok");
        choose(upload, R.id.btn_pickfile, "Pick Picture", gallery("beach.png"));
        choose(upload, R.id.btn_pickfile, "Pick Video", gallery("clip.mp4"));
        choose(upload, R.id.btn_camera, "Take Picture", camera());
        // The camera picture is row 2, after the two gallery files.
        String photo = items(upload).get(2);
        upload.findViewById(R.id.btn_upload).performClick();
        waitForNote("Upload got interrupted. Please try again.");
        assertEquals(List.of("/mobile/post/start/", "/mobile/post/start/", "/mobile/post/end/"), postPaths());
        // With storage removed the camera file lives under Utils.getExternalCache, and its part is
        // named by that file name.
        assertTrue(bytes(feeds.last("/mobile/post/end/").body).contains("filename=\"" + photo + "\"\r\nContent-Type: image/jpeg\r\n\r\n"
                + bytes(Files.readAllBytes(new File(Utils.getExternalCache(upload), photo).toPath()))));
        // The two files whose posts failed stay listed, and the details are kept for a retry.
        assertEquals(List.of("beach.png", "clip.mp4"), items(upload));
        assertEquals("Flood in Swat", text(upload, R.id.edit_details));
    }

    @Test
    public void cancelUploadStopsTheRemainingFiles() throws IOException {
        Upload upload = openSignedIn();
        feeds.answer("/mobile/post/start/", "ok").answer("/mobile/post/end/", "ok");
        choose(upload, R.id.btn_pickfile, "Pick Video", gallery("clip.mp4"));
        choose(upload, R.id.btn_camera, "Record Video", gallery("rec.3gp"));
        type(upload, R.id.edit_details, "Flood in Swat");
        // The gate holds the first file's stream, so the upload is still running when the cancel
        // button shows.
        Gallery.gate = new CountDownLatch(1);
        upload.findViewById(R.id.btn_upload).performClick();
        // Polls until the latest dialog has a "Cancel Upload" button, meaning the upload has
        // begun.
        Feeds.waitFor(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cancel Upload") != null);
        tap("Cancel Upload");
        // Released after the cancel, so the first file finishes while the remaining one is
        // skipped.
        Gallery.gate.countDown();
        Feeds.waitFor(() -> upload.findViewById(R.id.btn_upload).isEnabled());
        // Only the first file was posted; rec.3gp was never sent and stays listed.
        assertEquals(List.of("/mobile/post/start/"), postPaths());
        assertEquals(List.of("rec.3gp"), items(upload));
        assertEquals(null, note());
        // No alert is left showing and Settings.forceStopUpload is false again once the upload has
        // stopped.
        assertFalse(Settings.forceStopUpload);
    }
}
