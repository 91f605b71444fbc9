/*
 * Static helpers for the screens: image sizes derived from the screen and written into AppData,
 * analytics, ad sizing, blocking HTTP GETs, preferences, dialogs, and the cache folder for camera
 * pictures. Some results are worked out once and kept in AppData fields, namely the ad size and
 * the device id, so later calls return the first answer. The network helpers block their caller.
 * shortenUrl limits that wait to about ten seconds by using a worker thread, while executeURL
 * waits as long as its timeouts allow.
 */
package com.valtelin.geodost.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings.Secure;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.google.ads.AdSize;
import com.google.ads.doubleclick.DfpExtras;
import com.google.analytics.tracking.android.EasyTracker;
import com.valtelin.geodost.AppData;
import com.valtelin.geodost.data.Subcategories;
import com.valtelin.geodost.data.Video;
import com.valtelin.geodost.db.DBHelper;
import com.valtelin.geodost.ui.MediaPlayerStreamer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Helpers shared by the screens. Preferences live in the "GEODOST" file, as Upload keeps them.
 */
public class Utils {
	private static final String PREFS = "GEODOST";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Image sizes follow the screen's width: the top report and the details image span it at 16:9,
	 * and the grid holds two thumbnails a row.
	 */
	public static void loadSetAppGfxDims(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		AppData.density = dm.density;
		AppData.deviceScreenWidth = dm.widthPixels;
		AppData.deviceScreenHeight = dm.heightPixels;
		// The shorter side is used, so the sizes stay those of portrait even when the activity
		// starts in landscape; for example, 1080x1920 at density 3 gives a top report of 1080x607,
		// thumbnails of 516x290 and a picker of 192x192.
		int width = Math.min(dm.widthPixels, dm.heightPixels);
		AppData.dimTopReportWidth = width;
		// Multiplying before dividing keeps precision in integer math, and any remainder is
		// dropped.
		AppData.dimTopReportHeight = width * 9 / 16;
		AppData.dimReportDetailsWidth = width;
		AppData.dimReportDetailsHeight = width * 9 / 16;
		AppData.dimBulletinThumbWidth = width / 2 - translateDip(8, activity);
		AppData.dimBulletinThumbHeight = AppData.dimBulletinThumbWidth * 9 / 16;
		AppData.dimFileSelectionWidth = translateDip(64, activity);
		AppData.dimFileSelectionHeight = translateDip(64, activity);
	}

	public static void trackScreen(Context context, String screenName) {
		EasyTracker.getInstance(context).sendView(screenName);
	}

	public static void trackEvent(Context context, String category, String action, String label, Integer value) {
		// A null value stays null; otherwise it is widened to Long, as the tracker takes it.
		EasyTracker.getInstance(context).sendEvent(category, action, label, value == null ? null : Long.valueOf(value));
	}

	/**
	 * The widest standard banner that fits the screen.
	 */
	public static AdSize getadSize() {
		// The size is picked on the first call and kept, so a later rotation does not change it.
		if (AppData.adSize == null) {
			// Resources.getSystem() provides the display metrics without needing a context.
			DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			float widthDp = dm.widthPixels / dm.density;
			// For example, 1080 px at density 3 is 360 dp and gets BANNER ("small"), while 800 px
			// at density 1 gets IAB_LEADERBOARD ("large"); the thresholds are the widths of the
			// leaderboard and the full banner.
			if (widthDp >= 728) {
				AppData.adSize = AdSize.IAB_LEADERBOARD;
				AppData.adSizeName = "large";
			} else if (widthDp >= 468) {
				AppData.adSize = AdSize.IAB_BANNER;
				AppData.adSizeName = "medium";
			} else {
				AppData.adSize = AdSize.BANNER;
				AppData.adSizeName = "small";
			}
		}
		return AppData.adSize;
	}

	public static String getadSizeName() {
		// Called for its side effect, so that the name is set before it is read.
		getadSize();
		return AppData.adSizeName;
	}

	public static void addDFPCustomVars(DfpExtras extras) {
		for (Map.Entry<String, String> var : AppData.dfpCustomVars.entrySet()) {
			extras.addExtra(var.getKey(), var.getValue());
		}
	}

	/**
	 * GETs the URL. "code" holds the HTTP status and "data" the body, the error body for a
	 * failed status. A connection failure throws.
	 */
	public static Hashtable<String, String> executeURL(Context context, String url, int timeoutSeconds) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Seconds are converted to milliseconds for both the connect timeout and the read timeout.
		conn.setConnectTimeout(timeoutSeconds * 1000);
		conn.setReadTimeout(timeoutSeconds * 1000);
		try {
			// getResponseCode opens the connection and throws IOException on a connect failure or
			// a timeout.
			int code = conn.getResponseCode();
			// Statuses of 400 and above carry their body in the error stream; getErrorStream can
			// return null, which becomes an empty "data". For example, a 404 with a text page
			// gives code "404" and that text.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			Hashtable<String, String> response = new Hashtable<String, String>();
			response.put("code", String.valueOf(code));
			response.put("data", in == null ? "" : readAll(in));
			return response;
		} finally {
			// The disconnect runs after the body has been read into the map, or after a throw.
			conn.disconnect();
		}
	}

	/**
	 * Reads the stream to its end in memory, closes it, and decodes the bytes as UTF-8.
	 */
	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	public static boolean isStringEmpty(String text) {
		// Whitespace-only text also counts as empty, e.g. "  ".
		return text == null || text.trim().length() == 0;
	}

	/**
	 * The device's ANDROID_ID, or, where it has none, an id made once and kept in preferences.
	 */
	public static String getDeviceId(Context context) {
		// The id is resolved once per process and kept in AppData.deviceID; an empty value makes
		// it be looked up again.
		if (isStringEmpty(AppData.deviceID)) {
			String id = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
			if (isStringEmpty(id)) {
				id = prefs(context).getString("DEVICE_ID", null);
				if (id == null) {
					// A random UUID is stored with commit, which writes synchronously, so the same
					// id comes back after a restart.
					id = UUID.randomUUID().toString();
					prefs(context).edit().putString("DEVICE_ID", id).commit();
				}
			}
			AppData.deviceID = id;
		}
		return AppData.deviceID;
	}

	public static int translateDip(float dip, Context context) {
		// The cast truncates rather than rounds: 8 dp at density 1.5 is 12 px, and 1 dp at 1.5 is
		// 1 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	public static Bitmap getHeadlineTopPlaceholder(Context context) {
		// The resource is decoded anew on every call.
		return BitmapFactory.decodeResource(context.getResources(), AppData.large_placeholder);
	}

	public static boolean isConnectingToInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which reads as offline.
		return info != null && info.isConnected();
	}

	public static void showOkDialog(Context context, String message) {
		// A null listener means the OK button only dismisses the dialog.
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
	}

	/**
	 * Asks the app server's shortener for a short form of the URL. The request runs on a worker
	 * thread, and the long URL is returned when it fails or takes over 10 s.
	 */
	public static String shortenUrl(final String longUrl) {
		// A fresh single-thread executor is created for each call and shut down in finally, so no
		// worker thread outlives the call.
		ExecutorService worker = Executors.newSingleThreadExecutor();
		Future<String> shortUrl = worker.submit(new Callable<String>() {
			@Override
			public String call() throws Exception {
				Hashtable<String, String> response = executeURL(null, Settings.URL_SHORTEN + "?url=" + URLEncoder.encode(longUrl, "UTF-8"), 10);
				String data = response.get("data").trim();
				// A non-200 status or a blank body throws, which get() below rethrows as
				// ExecutionException and so leads to the fallback.
				if (!"200".equals(response.get("code")) || isStringEmpty(data))
					throw new IOException("No short URL for " + longUrl);
				return data;
			}
		});
		try {
			// This blocks the caller for at most 10 s; the connect and read timeouts are also 10 s
			// each, so this wait can run out first.
			return shortUrl.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			// Any failure, including a timeout or an interruption, returns the long URL unchanged.
			return longUrl;
		} finally {
			// shutdownNow interrupts a request that is still running.
			worker.shutdownNow();
		}
	}

	public static int getTitleTextSize(Context context) {
		// 20 and 16 are the defaults until a size is saved.
		return prefs(context).getInt("TITLE_TEXT_SIZE", 20);
	}

	public static int getDetailsTextSize(Context context) {
		return prefs(context).getInt("DETAILS_TEXT_SIZE", 16);
	}

	public static void updateTitleTextSizePref(Context context, int size) {
		prefs(context).edit().putInt("TITLE_TEXT_SIZE", size).commit();
	}

	public static void updateDetailsTextSizePref(Context context, int size) {
		prefs(context).edit().putInt("DETAILS_TEXT_SIZE", size).commit();
	}

	/**
	 * Makes the video the player's whole list and opens the player.
	 */
	public static void preparePlaylist(Context context, Video video) {
		// The intent carries no extras, so AppData.playerList is the only place the video goes.
		AppData.playerList.clear();
		AppData.playerList.add(video);
		context.startActivity(new Intent(context, MediaPlayerStreamer.class));
	}

	/**
	 * Asks first. Yes empties the tables, the image cache and the video lists, and marks every
	 * section and sub-category as not yet downloaded.
	 */
	public static void showClearAppDataNote(final FragmentActivity activity) {
		new AlertDialog.Builder(activity)
				.setMessage("Clear all cached data?")
				.setNegativeButton("No", null)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DBHelper dbHelper = new DBHelper(activity);
						dbHelper.purgeDB(null);
						dbHelper.createAppTables(null);
						BitmapCache.getInstance(activity.getSupportFragmentManager()).clearCache();
						AppData.videoList.clear();
						AppData.showVideoList.clear();
						AppData.playerList.clear();
						AppData.isBulletinFirstAccess = true;
						AppData.isShowFirstAccess = true;
						// The map is walked under its own lock, so other code that locks it cannot
						// change it mid-loop.
						synchronized (AppData.CategoryList) {
							for (ArrayList<Subcategories> categories : AppData.CategoryList.values()) {
								for (Subcategories category : categories) {
									category.isFirstAccess = true;
								}
							}
						}
						// Only keys already present are overwritten, so the key set being iterated
						// keeps its size, and true marks each section as due for download again.
						for (String section : AppData.categoriesForUrl.keySet()) {
							AppData.categoriesForUrl.put(section, true);
						}
					}
				}).show();
	}

	public static String getEmail(Context context) {
		// An empty string means no email has been saved.
		return prefs(context).getString("EMAIL", "");
	}

	public static void updateUserEmailPref(Context context, String email) {
		prefs(context).edit().putString("EMAIL", email).commit();
	}

	/**
	 * The storage state is added to the message when external storage is not mounted.
	 */
	public static boolean isExtMemAvailable(StringBuilder message) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return true;
		// For example, the state "unmounted" adds "External storage is unmounted".
		message.append("External storage is ").append(state);
		return false;
	}

	public static File getExternalCache(Context context) {
		File dir = context.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is unavailable, and the internal
		// cache is used instead; FileUploader looks in this same folder.
		return dir != null ? dir : context.getCacheDir();
	}

	/**
	 * Saves a camera picture as a JPEG in the cache folder that Upload reads it from.
	 */
	public static void cacheStoreThumb(Context context, String fileName, Bitmap thumb) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(getExternalCache(context), fileName));
		try {
			// Saved as JPEG at quality 90, overwriting any existing file of that name.
			thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			// The stream is closed even when compress throws.
			out.close();
		}
	}
}
