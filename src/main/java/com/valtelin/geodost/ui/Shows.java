/*
 * Shows one show's wallpaper and a grid of its videos, and plays a video after an interstitial ad
 * has been shown or has failed to load. Data moves in one direction: a background task fetches
 * JSON from the server and writes shows and videos to the database through DBUtils, then restarts
 * loader 0. The loader reads the first show row, sets the wallpaper, and then loads that show's
 * videos into AppData.showVideoList and the grid's list. Banner ads are placed in the top and
 * bottom containers on every resume. Static AppData flags such as isClosed and isShowFirstAccess
 * are shared with other screens and decide whether ad callbacks act and whether a download starts.
 */
package com.valtelin.geodost.ui;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.google.ads.doubleclick.DfpExtras;
import com.valtelin.geodost.AppData;
import com.valtelin.geodost.R;
import com.valtelin.geodost.data.Show;
import com.valtelin.geodost.data.Video;
import com.valtelin.geodost.db.DBUtils;
import com.valtelin.geodost.provider.HeadlineProvider;
import com.valtelin.geodost.utils.AdvanceListAdapter;
import com.valtelin.geodost.utils.BaseAdapterItem;
import com.valtelin.geodost.utils.BitmapCache;
import com.valtelin.geodost.utils.Drawer;
import com.valtelin.geodost.utils.ExpandableHeightGridView;
import com.valtelin.geodost.utils.JSONHelper;
import com.valtelin.geodost.utils.Settings;
import com.valtelin.geodost.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class Shows extends Drawer implements LoaderManager.LoaderCallbacks<Cursor>, AdListener {
    /**
     * Created lazily in onResume, shared by both banner views and set back to null in onDestroy.
     */
    private static AdRequest dfpRequest;
    /**
     * Filled by the background task from the JSON response, then passed to both DBUtils update
     * calls.
     */
    private static ArrayList<Show> remoteShowList = null;
    private static NetworkImageView wallpaperView = null;
    /**
     * progressDialog covers the wait between a grid click and the interstitial;
     * downloadProgressDialog covers the server download.
     */
    private static ProgressDialog progressDialog = null, downloadProgressDialog = null;
    /**
     * Chooses the thumbnail size for the download request and is passed to the grid adapter, so it
     * must be set before prepareLayout and doPrepareData run.
     */
    public static boolean isTablet = false;

    /**
     * Backing list of videoAdapter, kept in the same order as AppData.showVideoList, so a grid
     * position indexes both lists.
     */
    private ArrayList<BaseAdapterItem> adapterList;

    private LinearLayout tabletAdsTopContainer, tabletAdsBottomContainer;

    public AdvanceListAdapter videoAdapter = null;

    /**
     * Set on a grid click and read by the ad callbacks to decide which video to play.
     */
    Video clickedVideo = null;

    private InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shows_layout);
        this.prepareDrawerLayout(this);

        View tabIndicator = findViewById(R.id.tablet_indicator);

        tabletAdsTopContainer = ((LinearLayout) this
                .findViewById(R.id.adTopContainer));

        tabletAdsBottomContainer = ((LinearLayout) this
                .findViewById(R.id.adBottomContainer));

        // A device counts as a tablet only when the inflated layout contains the tablet_indicator
        // view.
        if (tabIndicator != null) isTablet = true;

        // While isClosed is false, the ad callbacks may dismiss dialogs and start playback;
        // onDestroy sets it to true.
        AppData.isClosed = false;

        // Create the interstitial.
        interstitialAd = new InterstitialAd(this, "YOUR_AD_UNIT_ID");
        interstitialAd.setAdListener(this);

        prepareLayout();
        doPrepareData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refreshReports:
                Utils.trackScreen(this, "TVShow");
                Utils.trackEvent(this, "UI", "btnRefresh", "Refresh TV Show", null);
                refresh();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean confirmExit = false;

    @Override
    public void onBackPressed() {
        if (confirmExit) {
            BitmapCache.getInstance(getSupportFragmentManager()).clearCache();

            super.onBackPressed();
        } else {
            confirmExit = true;
            Toast.makeText(this, "Press back again to exit",
                    Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    confirmExit = false;
                }
            }, Headlines.TIME_OUT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actionbar_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Utils.trackScreen(this, "TVShow");

        if (dfpRequest == null) dfpRequest = new AdRequest();
        // The ad slot name ends in the current ad size name, so the top and middle slots both
        // follow the device's ad size.
        if (trendingAdView_fst == null) {
            trendingAdView_fst = new AdView(this, Utils.getadSize(),
                    String.format("/NETWORK_CODE/android_geodost_show_top_%s", Utils.getadSizeName()));
        }
        if (trendingAdView_sec == null) {
            trendingAdView_sec = new AdView(this, Utils.getadSize(),
                    String.format("/NETWORK_CODE/android_geodost_show_middle_%s", Utils.getadSizeName()));
        }

        DfpExtras extras = new DfpExtras();
        Utils.addDFPCustomVars(extras);
        dfpRequest.setNetworkExtras(extras);

        trendingAdView_fst.loadAd(dfpRequest);
        trendingAdView_sec.loadAd(dfpRequest);

        tabletAdsTopContainer.setMinimumHeight(Utils.getadSize().getHeight());
        // A View can have only one parent, and addView throws if it already has one, so the banner
        // is detached from its old container first.
        if (trendingAdView_fst != null && trendingAdView_fst.getParent() != null)
            ((LinearLayout) trendingAdView_fst.getParent()).removeAllViews();
        tabletAdsTopContainer.setVisibility(View.VISIBLE);
        tabletAdsTopContainer.removeAllViews();
        tabletAdsTopContainer.addView(trendingAdView_fst);

        tabletAdsBottomContainer.setMinimumHeight(Utils.getadSize().getHeight());
        if (trendingAdView_sec != null && trendingAdView_sec.getParent() != null)
            ((LinearLayout) trendingAdView_sec.getParent()).removeAllViews();
        tabletAdsBottomContainer.setVisibility(View.VISIBLE);
        tabletAdsBottomContainer.removeAllViews();
        tabletAdsBottomContainer.addView(trendingAdView_sec);
    }

    @Override
    public void onStop() {
        if (videosDownloadTask != null) videosDownloadTask.cancel(true);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // With isClosed true, ad callbacks that arrive later skip dismissing dialogs and starting
        // playback.
        AppData.isClosed = true;

        dfpRequest = null;
        // The banner views are destroyed and set to null so the next onResume builds new ones for
        // the new activity.
        if (trendingAdView_fst != null) {
            trendingAdView_fst.destroy();
            trendingAdView_fst = null;
        }
        if (trendingAdView_sec != null) {
            trendingAdView_sec.destroy();
            trendingAdView_sec = null;
        }
        if (interstitialAd != null) {
            interstitialAd.stopLoading();
            interstitialAd = null;
        }

        super.onDestroy();
    }

    /**
     * Loader 0 shows whatever the database already holds right away; the network is used only on
     * first access, and onPostExecute clears that flag.
     */
    public void doPrepareData() {
        getSupportLoaderManager().initLoader(0, null, this);

        if (AppData.isShowFirstAccess) {
            refresh();
        }
    }

    public void refresh() {
        downloadVideos();
    }

    /**
     * Non-null only while a download runs, which guards against overlapping downloads;
     * onPostExecute and onCancelled clear it.
     */
    AsyncTask<Void, Void, Void> videosDownloadTask;

    public void downloadVideos() {
        // Calls made while a task is running are ignored instead of being queued.
        if (videosDownloadTask == null) {
            videosDownloadTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    // The dialog appears only when a connection exists; offline, the request fails
                    // in the background with no dialog.
                    if (Utils.isConnectingToInternet(Shows.this)) {
                        downloadProgressDialog = ProgressDialog.show(Shows.this,
                                "Loading Show Videos...", "Please Wait", true);
                    }
                }

                @Override
                protected Void doInBackground(Void... params) {
                    Hashtable<String, String> response;

                    int thumbWidth, thumbHeight;
                    if (isTablet) {
                        thumbWidth = AppData.dimTabletBulletinThumbWidth;
                        thumbHeight = AppData.dimTabletBulletinThumbHeight;
                    } else {
                        thumbWidth = AppData.dimBulletinThumbWidth;
                        thumbHeight = AppData.dimBulletinThumbHeight;
                    }

                    // Example: top report 720x405 with thumbnails 320x180 gives
                    // "?lw=720&lh=405&ww=720&wh=405&ecw=320&ech=180"; Locale.US keeps the digits
                    // ASCII whatever the device locale.
                    try {
                        response = Utils.executeURL(
                                Shows.this, String.format(Locale.US, "%s?lw=%d&lh=%d&ww=%d&wh=%d&ecw=%d&ech=%d",
                                        Settings.URL_SHOWS_JSON, AppData.dimTopReportWidth, AppData.dimTopReportHeight,
                                        AppData.dimTopReportWidth, AppData.dimTopReportHeight, thumbWidth, thumbHeight), 20);
                    } catch (Exception e) {
                        // On a request failure the task still ends normally, so onPostExecute
                        // reloads from the data already in the database.
                        return null;
                    }

                    String requestResult = response.get("code");
                    // Only a 200 code leads to parsing and database writes; any other code leaves
                    // the stored shows and videos as they are.
                    if (Integer.parseInt(requestResult) == 200) {
                        try {
                            remoteShowList = JSONHelper.buildShowList(response.get("data"));
                        } catch (Exception e) {
                            return null;
                        }

                        // Shows are written before their videos, and both writes run on the
                        // background thread, not the UI thread.
                        DBUtils.updateShows(Shows.this, remoteShowList, false);
                        DBUtils.updateShowVideos(Shows.this, remoteShowList, response);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Cleared first so a later refresh can start a new task.
                    videosDownloadTask = null;
                    // Cleared even when the request failed, so a later onCreate will not download
                    // on its own again.
                    AppData.isShowFirstAccess = false;

                    try {
                        // Restarting runs onCreateLoader again, which picks the current first show
                        // and its new videos; if the loader manager throws IllegalStateException,
                        // this reload is skipped.
                        getSupportLoaderManager().restartLoader(0, null, Shows.this);
                    } catch (IllegalStateException e) {
                    }

                    try {
                        // Dismissing can throw if the dialog's window is gone, so any exception is
                        // ignored.
                        if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                            downloadProgressDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }
                }

                // A cancelled task never reaches onPostExecute, so release it here.
                @Override
                protected void onCancelled() {
                    videosDownloadTask = null;

                    try {
                        if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
                            downloadProgressDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }
                }
            };
            // Passes nulls because the task takes Void parameters.
            videosDownloadTask.execute(null, null, null);
        }
    }

    public void prepareLayout() {
        // The placeholder is used both while loading and on error, so the header always shows an
        // image.
        wallpaperView = (NetworkImageView) findViewById(R.id.thumbnail);
        wallpaperView.setDefaultImageResId(R.drawable.ic_shows_wallpaper_placeholder);
        wallpaperView.setErrorImageResId(R.drawable.ic_shows_wallpaper_placeholder);

        // The wallpaper takes the top report size only when both dimensions are positive;
        // otherwise the layout's own size stays.
        if (AppData.dimTopReportWidth > 0 && AppData.dimTopReportHeight > 0) {
            ViewGroup.LayoutParams imageParams = wallpaperView.getLayoutParams();
            imageParams.width = AppData.dimTopReportWidth;
            imageParams.height = AppData.dimTopReportHeight;
            wallpaperView.setLayoutParams(imageParams);
        }

        ExpandableHeightGridView gridView = (ExpandableHeightGridView) findViewById(R.id.videosGridView);
        gridView.setFastScrollEnabled(true);
        adapterList = new ArrayList<BaseAdapterItem>();
        videoAdapter = new AdvanceListAdapter(
                this, R.layout.videos_item_layout, adapterList, AppData.large_placeholder, isTablet);
        gridView.setAdapter(videoAdapter);
        gridView.setExpanded(true, gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                AppData.isClosed = false;

                if (Utils.isConnectingToInternet(Shows.this)) {
                    Log.i("Dialog", "VideoAd");

                    progressDialog = ProgressDialog.show(Shows.this, "", "Loading...",
                            true);
                }

                if (!AppData.isClosed) {
                    AdRequest adRequest = new AdRequest();
                    interstitialAd.loadAd(adRequest);
                }

                // position indexes AppData.showVideoList, which onLoadFinished fills in the same
                // order as the grid's list.
                clickedVideo = AppData.showVideoList.get(position);

                Utils.trackScreen(Shows.this, clickedVideo.title);

                // The ad callbacks play the video only when urlStream is non-empty, so a video
                // with no CDN URL is never played.
                clickedVideo.urlStream = clickedVideo.urlCdn;
            }

        });
    }

    public void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Copies AppData.showVideoList into the grid's list one item at a time, then redraws the grid.
     */
    protected void refreshVideoList() {
        adapterList.clear();

        for (int i = 0; i < AppData.showVideoList.size(); i++) {
            adapterList.add(AppData.showVideoList.get(i));
        }

        videoAdapter.notifyDataSetChanged();
    }

    protected void refreshShow(Show show) {
        // The image is fetched by Volley's shared image loader; the placeholder stays until the
        // fetch finishes.
        wallpaperView.setImageUrl(show.getBitmapUrl(), AppData.imageLoaderVolley);
        wallpaperView.refreshDrawableState();
    }

    //------------------------------loader Callback methods

    private AdView trendingAdView_fst = null, trendingAdView_sec = null;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Uri CONTENT_URI = HeadlineProvider.BASE_CONTENT_URI.buildUpon().appendPath("show").build();
        String sortOrder = "SORT_NUMBER COLLATE LOCALIZED ASC";

        CursorLoader cursorLoader = new CursorLoader(
                this, CONTENT_URI, ShowQuery.PROJECTION,
                "REMOTE_ID != ?", new String[]{Integer.toString(0)}, sortOrder);

        // The show query runs right here, inside the callback, so the wallpaper is set before the
        // video loader is returned.
        Cursor cursor = cursorLoader.loadInBackground();
        if (cursor.moveToFirst()) {
            Show show = new Show();
            show.remoteID = cursor.getInt(ShowQuery.COL_SHOW_REMOTE_ID_INDEX);
            show.about = cursor.getString(ShowQuery.COL_SHOW_ABOUT_INDEX);
            show.logo = cursor.getString(ShowQuery.COL_SHOW_LOGO_INDEX);
            show.sort_number = cursor.getInt(ShowQuery.COL_SHOW_SORT_NUMBER_INDEX);
            show.title = cursor.getString(ShowQuery.COL_SHOW_TITLE_INDEX);
            show.wallpaper = cursor.getString(ShowQuery.COL_SHOW_WALLPAPER_INDEX);
            // This cursor was fetched directly rather than delivered by a loader, so it is closed
            // here before the video loader is built.
            cursor.close();

            refreshShow(show);

            String showRemoteID = Integer.toString(show.remoteID);

            CONTENT_URI = HeadlineProvider.BASE_CONTENT_URI.buildUpon().appendPath("showvideo")
                    .appendPath(showRemoteID).build();
            sortOrder = "DATE DESC , REMOTE_ID DESC";

            cursorLoader = new CursorLoader(
                    this, CONTENT_URI, ShowVideoQuery.PROJECTION, null, null, sortOrder);
        } else cursor.close();

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor.moveToFirst()) {
            AppData.showVideoList.clear();
            AppData.playerList.clear();
            adapterList.clear();

            do {
                Video video = new Video();
                // Columns are read by the ShowVideoQuery index constants, which must match the
                // order of its PROJECTION.
                video.remoteID = cursor.getInt(ShowVideoQuery.COL_SHOW_VIDEO_REMOTE_ID_INDEX);
                video.title = cursor.getString(ShowVideoQuery.COL_SHOW_VIDEO_TITLE_INDEX);
                video.duration = cursor.getString(ShowVideoQuery.COL_SHOW_VIDEO_DURATION_INDEX);
                video.thumbURL = cursor.getString(ShowVideoQuery.COL_SHOW_VIDEO_BITMAP_URL_INDEX);
                video.urlCdn = cursor.getString(ShowVideoQuery.COL_SHOW_VIDEO_HQ_URL_INDEX);
                video.date = cursor.getString(ShowVideoQuery.COL_SHOW_VIDEO_DATE_INDEX);

                AppData.showVideoList.add(video);
                adapterList.add(video);
            } while (cursor.moveToNext());
            // The loader owns the cursor and closes it; it may deliver the same one again.

            videoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Nothing to release, because the lists hold Video copies and not references into the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }


    @Override
    public void onDismissScreen(Ad ad) {
        if (clickedVideo != null && !AppData.isClosed) {
            dismissProgressDialog();

            if (!Utils.isStringEmpty(clickedVideo.urlStream))
                Utils.preparePlaylist(this, clickedVideo);
        }
    }

    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
        if (clickedVideo != null && !AppData.isClosed) {
            dismissProgressDialog();

            if (!Utils.isStringEmpty(clickedVideo.urlStream))
                Utils.preparePlaylist(this, clickedVideo);
        }
    }

    @Override
    public void onLeaveApplication(Ad ad) {
    }

    @Override
    public void onPresentScreen(Ad ad) {
    }

    @Override
    public void onReceiveAd(Ad ad) {
        if (!AppData.isClosed) {
            dismissProgressDialog();

            if (interstitialAd.isReady()) {
                interstitialAd.show();
            }
        }
    }

    /**
     * Each index is a position in PROJECTION; for example TITLE is the fifth entry, so its index
     * is 4. Reordering the array means updating every index.
     */
    public interface ShowQuery {
        String[] PROJECTION = {"ABOUT", "REMOTE_ID", "LOGO", "SORT_NUMBER", "TITLE", "WALLPAPER"};

        int COL_SHOW_ABOUT_INDEX = 0;
        int COL_SHOW_REMOTE_ID_INDEX = 1;
        int COL_SHOW_LOGO_INDEX = 2;
        int COL_SHOW_SORT_NUMBER_INDEX = 3;
        int COL_SHOW_TITLE_INDEX = 4;
        int COL_SHOW_WALLPAPER_INDEX = 5;
    }

    /**
     * HTTP_HQ_URL at index 4 becomes Video.urlCdn, which a tap copies into urlStream for playback.
     */
    public interface ShowVideoQuery {
        String[] PROJECTION = {"REMOTE_ID", "TITLE", "DURATION", "BITMAP_URL", "HTTP_HQ_URL", "DATE"};

        int COL_SHOW_VIDEO_REMOTE_ID_INDEX = 0;
        int COL_SHOW_VIDEO_TITLE_INDEX = 1;
        int COL_SHOW_VIDEO_DURATION_INDEX = 2;
        int COL_SHOW_VIDEO_BITMAP_URL_INDEX = 3;
        int COL_SHOW_VIDEO_HQ_URL_INDEX = 4;
        int COL_SHOW_VIDEO_DATE_INDEX = 5;
    }
    //------------------------------loader Callback methods
}
