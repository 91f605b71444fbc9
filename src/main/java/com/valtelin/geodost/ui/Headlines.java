/*
 * Runs the main headlines screen: a single HeadlinesFragment tagged "0" fills the content frame,
 * and a horizontal strip of category tabs is built from AppData.CategoryList for the current
 * top-level category. On the first creation after app start it checks Play Services and registers
 * for GCM, saving the id together with the app version code. Loader 0 (CategoryListLoader) fills
 * AppData.CategoryList from the database, optionally after downloading the category JSON;
 * onLoadFinished then builds the tabs, works out the selected position and posts a fragment
 * refresh. Tapping a tab moves the highlight, refreshes the fragment and reloads the two ad views,
 * which are created in onResume and destroyed in onDestroy.
 */
package com.valtelin.geodost.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.doubleclick.DfpExtras;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valtelin.geodost.AppData;
import com.valtelin.geodost.AppWindow;
import com.valtelin.geodost.GCM.GCMServerUtilities;
import com.valtelin.geodost.R;
import com.valtelin.geodost.data.Subcategories;
import com.valtelin.geodost.db.DBUtils;
import com.valtelin.geodost.utils.BitmapCache;
import com.valtelin.geodost.utils.Drawer;
import com.valtelin.geodost.utils.JSONHelper;
import com.valtelin.geodost.utils.PlayServicesUtils;
import com.valtelin.geodost.utils.Settings;
import com.valtelin.geodost.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

public class Headlines extends Drawer implements
		LoaderManager.LoaderCallbacks<List<Subcategories>> {

	/**
	 * Maps each category to its tab label so refreshTabs can reuse existing TextViews and their
	 * click listeners instead of recreating them; onDestroy clears it and sets it to null.
	 */
	private Hashtable<Subcategories, TextView> categoryLabelList;

	private String currentCat;
	/**
	 * currentCatPos indexes the list for currentCat; catId -1 means no category was requested by
	 * id, while any other value makes onLoadFinished switch to the tab with that remoteID.
	 */
	private int currentCatPos = 0, catId = -1;
	public LinearLayout adsMiddleContainer, adsTopContainer;
	boolean trackFirstScreen = false;
	private boolean confirmExit = false;
	public com.google.ads.AdView reportAdView_fst = null,
			reportAdView_sec = null;
	/**
	 * Static, so it is shared by all instances; onResume recreates it when null and onDestroy sets
	 * it back to null.
	 */
	private static AdRequest dfpRequest;
	static int count;

	GoogleCloudMessaging gcm;
	String regid;
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	AtomicInteger msgId = new AtomicInteger();
	SharedPreferences prefs;
	/**
	 * Set by onLoadFinished after a switch by id; onWindowFocusChanged consumes it once, because
	 * label positions only exist after layout.
	 */
	static boolean setScroll = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("devlog", "create called");

		super.onCreate(savedInstanceState);
		categoryLabelList = new Hashtable<Subcategories, TextView>();
		setContentView(R.layout.tabs_layout);
		prepareDrawerLayout(this);
		adsMiddleContainer = (LinearLayout) findViewById(R.id.adsMiddleContainer);
		adsTopContainer = (LinearLayout) findViewById(R.id.adsTopContainer);
		adsMiddleContainer.setMinimumHeight(Utils.getadSize().getHeight());
		adsTopContainer.setMinimumHeight(Utils.getadSize().getHeight());

		// The flag is cleared before the check, so only the first creation while it is true
		// attempts GCM registration.
		if (AppData.isAppStarting) {
			AppData.isAppStarting = false;
			if (PlayServicesUtils.checkGooglePlayServices(this)) {
				gcm = GoogleCloudMessaging.getInstance(this);
				regid = getRegistrationId(this);
				// An empty id means none was stored or the stored one belongs to another app
				// version (see getRegistrationId).
				if (regid.isEmpty()) {
					registerInBackground();
				}
			} else {
				Log.i("GCM", "No valid Google Play Services APK found.");
			}

		}
		// Load home categories if app is started in Headlines view
		Intent intent = getIntent();
		// With extras but no "currentCategory" key, currentCat stays null; without extras it
		// defaults to "headlines" and the shared position resets to 0.
		if (intent.getExtras() != null) {
			if (intent.getExtras().containsKey("currentCategory")) {
				currentCat = intent.getExtras().getString("currentCategory");
			}

		} else {
			currentCat = "headlines";
			AppData.currentCatPos = 0;
		}

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		// The tag "0" is how switchAndRefreshCat and onLoadFinished find this fragment again.
		ft.replace(R.id.content_frame, HeadlinesFragment.newInstance(-1, -1,
				null), "0");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();

		// The loader id 0 must match the id that refresh() uses to look the loader up.
		getSupportLoaderManager().initLoader(0, null, this);

	}
	

	@Override
	protected void onStart(){
		super.onStart();
	
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Ad views are created lazily, once per activity; loadAd then attaches them and needs both
		// views and the request to be non-null.
		if (dfpRequest == null) {
			dfpRequest = new AdRequest();
		}
		if (reportAdView_fst == null) {
			reportAdView_fst = new com.google.ads.AdView(this, Utils.getadSize(),
				String.format("/YOUR_NETWORK_CODE/android_geodost_headline_top_%s", Utils.getadSizeName()));
		}
		if (reportAdView_sec == null) {
			reportAdView_sec = new com.google.ads.AdView(this, Utils.getadSize(),
				String.format("/YOUR_NETWORK_CODE/android_geodost_headline_middle_%s",Utils.getadSizeName()));
		}
		this.loadAd();
		synchronized (AppData.CategoryList) {
			// If the categories are already loaded, the screen is tracked now; otherwise
			// trackFirstScreen defers tracking to onLoadFinished.
			if (AppData.CategoryList.containsKey(currentCat)) {
				Utils.trackScreen(Headlines.this, AppData.CategoryList.get(
						currentCat).get(currentCatPos).name);
				trackFirstScreen = false;
			} else {
				trackFirstScreen = true;
			}
		}

	}

	// Google Cloud Messaging
	private void registerInBackground() {
		final Context headlines = this;
		// Runs on a background thread; on IOException nothing is stored, so the next start sees an
		// empty id and tries again.
		mGCMRegisterTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				String msg = "";
				try {
					if (gcm == null)
						gcm = GoogleCloudMessaging.getInstance(headlines);

					regid = gcm.register("YOUR_GCM_SENDER_ID");

					msg = "Device registered, registration ID=" + regid;

					// The server registration comes before the local store. If it returns false,
					// the id is not saved and a later start registers again.
					if (GCMServerUtilities.register(headlines, regid))
						storeRegistrationId(headlines, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					Log.e("GCM", msg);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				mGCMRegisterTask = null;

			}

		}.execute(null, null, null);
	}

	private AsyncTask<Void, Void, Void> mGCMRegisterTask;

	/**
	 * Returns "" when no id is stored or the stored version differs from the current versionCode;
	 * e.g. stored 5 and current 6 gives "", which makes onCreate call registerInBackground.
	 */
	private String getRegistrationId(Context context) {
		SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("GCM", "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("GCM", "App version changed.");
			return "";
		}// end of if prefs_app_version and get_app_version mismatch
		return registrationId;
	}// end of private String getRegistrationId

	/**
	 * Reads and writes both go to the same private preferences file, named after AppWindow's
	 * simple class name.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		// The registration ID is persisted in shared preferences.
		return getSharedPreferences(AppWindow.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	// get appVersion
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}// end of try catch
	}// end of private static int getAppVersion(Context context)

	// store gcm registration id
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i("GCM", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit() writes synchronously; here it runs on the registration task's background
		// thread.
		editor.commit();
	}

	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// getLeft() is only meaningful after layout, so the scroll to the selected tab waits for
		// window focus instead of running in onLoadFinished.
		if(setScroll && categoryLabelList.get(this.getSelectedCategory()) != null){
			HorizontalScrollView scrlView = (HorizontalScrollView)findViewById(R.id.scrollContainer);
			scrlView.scrollTo(categoryLabelList.get(this.getSelectedCategory()).getLeft(), 0);
			setScroll = false;
		}
	}
	/**
	 * Rebuilds the strip in list order, reusing any label already in categoryLabelList; each
	 * label's view id is the category's remoteID, which switchCategory matches later. Requires
	 * AppData.CategoryList to hold currentCat; onLoadFinished checks this before calling.
	 */
	public void refreshTabs() {

		Log.i("tabs", "refreshTabsCalled::" + currentCat);
		LinearLayout catStripLayout = (LinearLayout) findViewById(R.id.cat_strip);

		catStripLayout.setBackgroundColor(Color.TRANSPARENT);

		catStripLayout.removeAllViews();

		synchronized (AppData.CategoryList) {
			TextView categoryLabel;
			Subcategories cat;
			Log.i("tabs",
					"refreshTabsCalled::AppData.CategoryList.size():"
							+ AppData.CategoryList.size());
			for (int i = 0; i < AppData.CategoryList.get(currentCat).size(); i++) {

				cat = AppData.CategoryList.get(currentCat).get(i);
				if (categoryLabelList.containsKey(cat)) {
					categoryLabel = categoryLabelList.get(cat);
				} else {
					categoryLabel = new TextView(Headlines.this);
					categoryLabel.setText(AppData.CategoryList.get(currentCat)
							.get(i).name);
					categoryLabel.setTextColor(getResources().getColor(
							R.color.my_textview_color_background));
					categoryLabel.setBackgroundColor(Color.TRANSPARENT);
					categoryLabel.setId(AppData.CategoryList.get(currentCat)
							.get(i).remoteID);
					categoryLabel.setPadding(Utils.translateDip(8, this),
							Utils.translateDip(5, this),
							Utils.translateDip(8, this),
							Utils.translateDip(5, this));
					categoryLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
					categoryLabel.setTypeface(AppData.AGC_typeface);
					categoryLabel.setShadowLayer(1.0f, 1.0f, 2.0f,
							getResources().getColor(
									R.color.my_text_shadow_color));
					categoryLabel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Any exception from switching or loading ads is swallowed, and the
							// label's drawable state is refreshed either way.
							try {
								switchAndRefreshCat(v);
								loadAd();
							} catch (Exception ex) {
							}
							v.refreshDrawableState();
						}
					});
				}
				categoryLabelList.put(cat, categoryLabel);
				catStripLayout.addView(categoryLabel);
			}
			// The selected category, or the default one when none is selected, gets the highlight
			// colour.
			if(this.getSelectedCategory() != null)
				categoryLabelList.get(this.getSelectedCategory())
				.setTextColor(Color.parseColor("#f78b03"));
		}
	}// end of refreshTabs

	/**
	 * Finds the category whose remoteID equals the tapped label's id and stores its index in
	 * currentCatPos. It then swaps the text colours and isSelected flags between the old and new
	 * category. A label id with no match leaves newCategory null, and the colour update then
	 * throws.
	 */
	private Subcategories switchCategory(View selectedCatLabel) {
		Log.i("tabs",
				"switchCategoryCalled::AppData.CategoryList.size():"
						+ AppData.CategoryList.size());
		Subcategories newCategory = null, oldCategory = this
				.getSelectedCategory();
		for (int i = 0; i < AppData.CategoryList.get(currentCat).size(); i++) {
			if (AppData.CategoryList.get(currentCat).get(i).remoteID == selectedCatLabel.getId()) {
				newCategory = AppData.CategoryList.get(currentCat).get(i);
				currentCatPos = i;
				break;
			}

		}

		categoryLabelList.get(oldCategory).setTextColor(
				getResources().getColor(
						R.color.my_textview_color_background));
		categoryLabelList.get(newCategory).setTextColor(
				Color.parseColor("#f78b03"));
		oldCategory.isSelected = false;
		newCategory.isSelected = true;
		Utils.trackScreen(Headlines.this, newCategory.name);
		Log.i("devlog","GCM onSwitch:" + Integer.toString(currentCatPos) + newCategory.name);

		return newCategory;
	}

	static HeadlinesFragment currentCategoryFrag = null;

	/**
	 * The fragment refreshes with the position, remoteID and type of the category switchCategory
	 * just picked.
	 */
	private void switchAndRefreshCat(View selectedCatLabel) {
		Subcategories newCategory = switchCategory(selectedCatLabel);
		currentCategoryFrag = (HeadlinesFragment) getSupportFragmentManager()
				.findFragmentByTag("0");

		currentCategoryFrag.refreshOnSwitch(currentCatPos,
				newCategory.remoteID, newCategory.type);
	}

	/**
	 * Returns the first category marked isSelected. Otherwise it returns the last one with
	 * isDefault == 1, or index 0 if none has it, e.g. [A, B(default), C(default)] with nothing
	 * selected gives C. An empty list gives null.
	 */
	public Subcategories getSelectedCategory() {
		Subcategories c, defCategory = null;
		if (AppData.CategoryList.get(currentCat).size() > 0)
			defCategory = AppData.CategoryList.get(currentCat).get(0);
		for (int i = 0; i < AppData.CategoryList.get(currentCat).size(); i++) {
			c = AppData.CategoryList.get(currentCat).get(i);
			if (c.isDefault == 1 || i == 0) {
				defCategory = c;
			}
			if (c.isSelected) {
				return c;
			}
		}

		return defCategory;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.i("OutOfMemError", "Headlines:onStopCalled" + currentCat);
		super.onStop();
	}

	// load ads
	private void loadAd() {
		// A view can have only one parent, so each ad view is detached from its old container
		// before being added to an empty one; containers that already hold children are left
		// alone.
		if (adsTopContainer != null) {
			if (adsTopContainer.getChildCount() == 0) {
				adsTopContainer.setMinimumHeight(Utils.getadSize().getHeight());
				LinearLayout adBuffer = (LinearLayout) reportAdView_fst.getParent();
				if(adBuffer != null) {
					adBuffer.removeAllViews();
				}
				adsTopContainer.addView(reportAdView_fst);
			}
		}
		
		if (adsMiddleContainer != null) {
			if (adsMiddleContainer.getChildCount() == 0) {
				adsMiddleContainer.setMinimumHeight(Utils.getadSize()
						.getHeight());
				LinearLayout adBuffer = (LinearLayout) reportAdView_sec.getParent();
				if(adBuffer != null) {
					adBuffer.removeAllViews();
				}
				adsMiddleContainer.addView(reportAdView_sec);
			}
		}

		// Both views share one request carrying the lowercased AppData.currentCat and the custom
		// variables, so each tap reloads both ads.
		DfpExtras extras = new DfpExtras();
		if (AppData.currentCat != null)
			extras.addExtra("cat_name",
					AppData.currentCat.toLowerCase(Locale.US));
		Utils.addDFPCustomVars(extras);
		dfpRequest.setNetworkExtras(extras);
		reportAdView_fst.loadAd(dfpRequest);
		reportAdView_sec.loadAd(dfpRequest);

	}

	@Override
	public void onDestroy() {
		Log.i("OutOfMemError", "Headlines:onDestroyCalled" + currentCat);
		dfpRequest = null;
		if (reportAdView_fst != null) {
			reportAdView_fst.destroy();
			reportAdView_fst = null;
		}
		if (reportAdView_sec != null) {
			reportAdView_sec.destroy();
			reportAdView_sec = null;
		}
		// After this, categoryLabelList is null, so tab methods must not run after destroy.
		if (categoryLabelList != null) {
			categoryLabelList.clear();
			categoryLabelList = null;
		}
		synchronized (AppData.CategoryList) {
			if (AppData.CategoryList != null) {
				if(AppData.CategoryList.containsKey(currentCat)){
					// Clearing isSelected means the next Headlines instance starts on the default
					// tab instead of the last one chosen.
					for (int i = 0; i < AppData.CategoryList.get(currentCat).size(); i++) {
						AppData.CategoryList.get(currentCat).get(i).isSelected = false;
					}
				}
			}
		}
		super.onDestroy();

	}

	// Loaders

	@Override
	public Loader<List<Subcategories>> onCreateLoader(int id, Bundle args) {
		// isFirst is false, so the first load only reads the database; downloading happens only
		// through refresh(), which switches the loader to download mode.
		return new CategoryListLoader(this, false, currentCat);
	}

	@Override
	public void onLoadFinished(Loader<List<Subcategories>> loader,
			List<Subcategories> categories) {
		// The delivered list isn't used; everything below reads AppData.CategoryList under its
		// lock.
		synchronized (AppData.CategoryList) {
			if (AppData.CategoryList.containsKey(currentCat) && AppData.CategoryList
					.get(currentCat).size() != 0) {
				refreshTabs();
				// The highlighted tab is the one whose reports are shown.
				currentCatPos = AppData.CategoryList.get(currentCat).indexOf(getSelectedCategory());
				if(catId != -1) {
					for (int i = 0; i < AppData.CategoryList.get(currentCat).size(); i++) {
						if (AppData.CategoryList.get(currentCat).get(i).remoteID == catId) {
							switchCategory(categoryLabelList
									.get(AppData.CategoryList.get(currentCat).get(i)));
							break;
						}
					}
					setScroll = true;
				}
				Log.i("tabs", "1st tab refreshed::" + currentCatPos);

				// The fragment refresh is posted to the main looper, so it runs in a later
				// main-thread message rather than inside this callback.
				Handler h = new Handler(Looper.getMainLooper());
				h.post(new Runnable() {
					@Override
					public void run() {
						currentCategoryFrag = (HeadlinesFragment) getSupportFragmentManager()
								.findFragmentByTag("0");
						currentCategoryFrag.refresh(currentCatPos,
								AppData.CategoryList.get(currentCat)
										.get(currentCatPos).remoteID,
								AppData.CategoryList.get(currentCat)
										.get(currentCatPos).type);
					}
				});
				if (trackFirstScreen) {
					Utils.trackScreen(Headlines.this, AppData.CategoryList
							.get(currentCat).get(currentCatPos).name);
					trackFirstScreen = false;
				}
			}
			// When the flag for currentCat is set, or nothing is loaded yet, the flag is cleared
			// and refresh forces a download; it receives the just-cleared flag (false).
			if(AppData.categoriesForUrl.get(currentCat) || !AppData.CategoryList.containsKey(currentCat)){
				AppData.categoriesForUrl.put(currentCat, false);
				refresh(AppData.categoriesForUrl.get(currentCat));
			}
		}

	}

	@Override
	public void onLoaderReset(Loader<List<Subcategories>> loader) {

	}

	/**
	 * Switches loader 0 to download mode for currentCat and forces a load. The cast holds because
	 * onCreateLoader creates this loader.
	 */
	public void refresh(boolean forceRefresh) {
		Log.i("tabs", "refreshCategoriesCalled");
		Loader<List<Subcategories>> loader = getSupportLoaderManager()
				.getLoader(0);
		((CategoryListLoader) loader).init(true, currentCat);
		loader.forceLoad();
	}

	public static class CategoryListLoader extends
			AsyncTaskLoader<List<Subcategories>> {
		private boolean mIsFirst;
		private String mCurrentCat;

		public CategoryListLoader(Context context, Boolean isFirst,
				String currentCat) {
			super(context);
			init(isFirst, currentCat);
		}

		private void init(Boolean isFirst, String currentCat) {
			mIsFirst = isFirst;
			mCurrentCat = currentCat;
		}

		@Override
		public List<Subcategories> loadInBackground() {
			Log.i("THREAD", "doInBackgorundCalled");
			Log.i("tabs", "loadCategories::" + mCurrentCat);

			if (mIsFirst) {
				Log.i("tabs", "dowloadCategoriesCalled::" + mCurrentCat);
				Hashtable<String, String> response;
				try {
					response = Utils.executeURL(getContext(),
							Settings.URL_CAT_JSON, 20);
				} catch (Exception e) {
					return null;

				}
				if (Integer.parseInt(response.get("code")) == 200) {

					try {
						ArrayList<Subcategories> remoteSubCategories = JSONHelper.buildSubCatList(response.get("data"), mCurrentCat);
						DBUtils.updateCategories(getContext(), remoteSubCategories, mCurrentCat);
						Log.i("tabs", "categoriesDowloaded::" + mCurrentCat);
					} catch (JSONException e) {
						Log.i("snr","JSON exception:" + e.getMessage());
					}
				}
			}
			DBUtils.loadCategories(getContext(), mCurrentCat);

			return AppData.CategoryList.get(mCurrentCat);
		}

		@Override
		public void deliverResult(List<Subcategories> categories) {
			// Delivers a copy of the list, so the receiver doesn't hold AppData's own list;
			// onReleaseResources does nothing.
			if (isReset() && categories != null) {
				onReleaseResources(categories);
			}
			List<Subcategories> oldCategories = categories;
			if (isStarted()) {
				super.deliverResult(categories == null ? null
						: new ArrayList<Subcategories>(categories));
			}

			if (oldCategories != null) {
				onReleaseResources(oldCategories);
			}
		}

		@Override
		protected void onStartLoading() {
			Log.i("THREAD", "onStartLoading");

			// A non-empty cached list is delivered at once without a background load; otherwise a
			// load is forced.
			if (AppData.CategoryList.containsKey(mCurrentCat) && AppData.CategoryList
					.get(mCurrentCat).size() > 0) {
				deliverResult(AppData.CategoryList.get(mCurrentCat));
			} else {
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading() {
			cancelLoad();
		}

		@Override
		public void onCanceled(List<Subcategories> categories) {
			super.onCanceled(categories);
			onReleaseResources(categories);
		}

		@Override
		protected void onReset() {
			super.onReset();
			onStopLoading();
		}

		protected void onReleaseResources(List<Subcategories> apps) {
		}

	}

	/**
	 * Back-press window in milliseconds, also used by About.
	 */
	static int TIME_OUT = 4000;

	@Override
	public void onBackPressed() {
		// The first press arms the flag and shows a toast; a second press within TIME_OUT clears
		// the bitmap cache and finishes the activity.
		if (confirmExit) {
			BitmapCache.getInstance(getSupportFragmentManager()).clearCache();
			finish();
			super.onBackPressed();
		} else {
			confirmExit = true;
			Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT)
					.show();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					confirmExit = false;

				}
			}, TIME_OUT);
		}
	}
}
