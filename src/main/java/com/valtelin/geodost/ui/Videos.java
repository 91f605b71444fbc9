/*
 * Shows a grid of videos read from the local content provider, refreshes that data from a remote
 * JSON feed, and plays a tapped video once an interstitial ad has been shown or has failed.
 * onCreate builds the grid and starts loader 0; on first access it also runs the download task.
 * That task writes the feed into the database under show remote ID 0 and then restarts the loader,
 * so onLoadFinished rebuilds AppData.videoList and the adapter list from the cursor. A tap shows a
 * progress dialog, requests the interstitial and records the video; the ad callbacks then dismiss
 * the dialog and pass the video to Utils.preparePlaylist. onResume attaches two banner views, and
 * onDestroy frees them and sets AppData.isClosed.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * adapterList backs videoAdapter and is filled in the same order as AppData.videoList, so a grid
 * position indexes both lists.
 */
public class Videos extends Drawer implements LoaderManager.LoaderCallbacks<Cursor>,AdListener {
	
	private static ArrayList<Video> remoteVideoList = null;
	private static ProgressDialog progressDialog=null;
	private static ProgressDialog downloadProgressDialog=null;
	/**
	 * Set to true when the tablet indicator view is present, and never set back to false here; it
	 * selects the thumbnail size requested and is passed to the adapter.
	 */
	public static boolean isTablet = false;
	public  AdvanceListAdapter videoAdapter = null;
	/**
	 * Null whenever no download is running, which is what lets downloadVideos start a new one.
	 */
	AsyncTask<Void, Void, Void> videosDownloadTask ;
	private InterstitialAd interstitialAd;
	private ArrayList<BaseAdapterItem> adapterList;
	/**
	 * Set by a grid tap and read by the ad callbacks, which play it once the interstitial is
	 * dismissed or fails.
	 */
	Video clickedVideo = null;
	/**
	 * True only during the Headlines.TIME_OUT window after a first back press.
	 */
	private boolean confirmExit = false;
	
	private LinearLayout adsTopContainer;
	private LinearLayout adsBottomContainer;
	/**
	 * Shared by both banners, created lazily in onResume and cleared in onDestroy.
	 */
	private static AdRequest dfpRequest;	
	private AdView trendingAdView_fst = null;
	private AdView trendingAdView_sec = null;

    //Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.videos_activity_layout);		
		this.prepareDrawerLayout(this);
		
		// A non-null tablet_indicator view marks the tablet layout.
		View tabIndicator = findViewById(R.id.tablet_indicator);

		adsTopContainer = (LinearLayout) findViewById(R.id.adTopContainer);
		adsBottomContainer = (LinearLayout) findViewById(R.id.adBottomContainer);
		
		if (tabIndicator != null) {			
			//specifies if the app is being run on a tablet
			isTablet = true;
		}
		
		// The item click handler and the ad callbacks only act while this flag is false.
		AppData.isClosed = false;
		interstitialAd = new InterstitialAd(this, "YOUR_INTERSTITIAL_AD_UNIT_ID");
		// With this activity as listener, interstitial results arrive in onReceiveAd,
		// onDismissScreen and onFailedToReceiveAd.
		interstitialAd.setAdListener(this);
		//Populate Layout Programmatically
		this.prepareLayout();		
		// Must follow prepareLayout, because loader results are written into adapterList and
		// videoAdapter, which prepareLayout creates.
		this.doPrepareData();
	}
	
	
	//Overiden method of the base activity class
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {    	
		// The refresh item records the screen and event and then starts a download; every item
		// still falls through to the superclass.
		switch (item.getItemId()) {
		case R.id.refreshReports:
			Utils.trackScreen(this, "Videos");
			Utils.trackEvent(this, "UI", "btnRefresh", "Refresh Videos", null);
			this.refresh();
			break;
		default: break;
		}
	return super.onOptionsItemSelected(item);
    }
    
  @Override
    public void onBackPressed() {
      // A second back press within the timeout clears the bitmap cache and exits; the first only
      // arms the flag and posts its reset.
      if (confirmExit) {
		BitmapCache.getInstance(getSupportFragmentManager()).clearCache();
        super.onBackPressed();
    } else {
        confirmExit = true;
        Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                confirmExit = false;
            }
        }, Headlines.TIME_OUT);
    }
}
    
	
	//Add Options Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.actionbar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onPause(){
		super.onPause();
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
		
		 Utils.trackScreen(this, "Videos");
		 
		// The request is created once and reused across resumes until onDestroy clears it.
		if(dfpRequest == null) {	
	     //DF banner code
		  dfpRequest = new AdRequest();
		 }		
		 
		// Each banner is created only once per activity instance; the ad unit path ends with the
		// size name from Utils.getadSizeName.
		if(trendingAdView_fst == null){
			 trendingAdView_fst = new AdView(this, Utils.getadSize(), String.format("/YOUR_DFP_NETWORK_CODE/android_geodost_video_top_%s", Utils.getadSizeName()));
		 }	
		 if(trendingAdView_sec == null){
			 trendingAdView_sec= new AdView(this, Utils.getadSize(), String.format("/YOUR_DFP_NETWORK_CODE/android_geodost_video_middle_%s", Utils.getadSizeName()));
		 }
		  
		   // Custom targeting values are attached before both banners load, so both share the same
		   // request and extras.
		   DfpExtras extras = new DfpExtras();
		    Utils.addDFPCustomVars(extras);
	      dfpRequest.setNetworkExtras(extras);
	      trendingAdView_fst.loadAd(dfpRequest); 
	      trendingAdView_sec.loadAd(dfpRequest); 
	      
	      adsTopContainer.setMinimumHeight(Utils.getadSize().getHeight());
	      
		  // A view can have only one parent, and addView throws IllegalStateException otherwise,
		  // so the banner is removed from any earlier container first.
		  if(trendingAdView_fst != null && trendingAdView_fst.getParent()!= null){
			((LinearLayout) trendingAdView_fst.getParent()).removeAllViews();
		   }
		  adsTopContainer.setVisibility(View.VISIBLE);
		  adsTopContainer.removeAllViews();
		  adsTopContainer.addView(trendingAdView_fst);



		  adsBottomContainer.setMinimumHeight(Utils.getadSize().getHeight());

		  if(trendingAdView_sec != null && trendingAdView_sec.getParent()!= null){
			((LinearLayout) trendingAdView_sec.getParent()).removeAllViews();
		   }
		  adsBottomContainer.setVisibility(View.VISIBLE);
		  adsBottomContainer.removeAllViews();
		  adsBottomContainer.addView(trendingAdView_sec);

	}
	
	@Override
	public void onStop(){
		// Cancelling here sends the task to onCancelled, which clears the reference and dismisses
		// the dialog.
		if (videosDownloadTask != null) videosDownloadTask.cancel(true);
		
		super.onStop();
	}
	
	@Override
	public void onDestroy(){
		
		// Ad callbacks that arrive after this point skip dismissing the dialog and starting
		// playback.
		AppData.isClosed = true;
		dfpRequest = null;

		if( trendingAdView_fst != null){
			trendingAdView_fst.destroy();
			trendingAdView_fst = null;
		}

		if( trendingAdView_sec != null){
			trendingAdView_sec.destroy();
			trendingAdView_sec = null;
		}


		if (interstitialAd != null)
		{
			interstitialAd.stopLoading();
			interstitialAd = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Loader 0 shows the stored videos immediately; a download runs only while
	 * AppData.isBulletinFirstAccess is set.
	 */
	public void doPrepareData(){
		getSupportLoaderManager().initLoader(0, null, this);
		if (AppData.isBulletinFirstAccess) this.refresh();
	}
	
	public void refresh(){
		this.downloadVideos();
	}
	
	/**************************************************************************************
	 * Background steps for downloading videos list in background
	 **************************************************************************************/
	public void downloadVideos(){

		// Only one download runs at a time; onPostExecute and onCancelled clear the reference so a
		// later refresh can start another.
		if(videosDownloadTask == null){
		videosDownloadTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				// The dialog is shown only when a connection is available; onPostExecute and
				// onCancelled dismiss it only if it is showing.
				if (Utils.isConnectingToInternet(Videos.this)) downloadProgressDialog = ProgressDialog.show(Videos.this, "Loading Videos...", "Please Wait", true);
			}

			@Override
			protected Void doInBackground(Void... params) {
				Hashtable<String, String> response;
				try {
					int bw, bh;
					// Thumbnail sizes go into the query string as bw and bh, and Locale.US keeps
					// the numbers in ASCII digits whatever the device locale is.
					if (isTablet){
						bw = AppData.dimTabletBulletinThumbWidth;
						bh = AppData.dimTabletBulletinThumbHeight;
					} else {
						bw = AppData.dimBulletinThumbWidth;
						bh = AppData.dimBulletinThumbHeight;
					}
					response = Utils.executeURL(Videos.this, String.format(Locale.US,"%s?bw=%d&bh=%d", Settings.URL_VIDEOS_JSON,bw, bh), 20);
				} catch (Exception e) {
					return null;
				}
					// The response table carries the HTTP status under "code" and the body under
					// "data".
					int responseCode = Integer.parseInt(response.get("code"));
	
					// Any other status leaves the stored videos unchanged; onPostExecute still
					// restarts the loader.
					if (responseCode == 200){
						try {
							remoteVideoList = JSONHelper.buildVideoList(response.get("data"));
						} catch (Exception e) {
							return null;
						}
	
						// All videos are stored under a single dummy show with remote ID 0
						ArrayList<Show> remoteShowList = new ArrayList<Show>();
						Show dummyShow = new Show();
						dummyShow.remoteID = 0;
						dummyShow.videoList = remoteVideoList;
						remoteShowList.add(dummyShow);
						// The show row is written before its videos because onCreateLoader first
						// looks up the show with REMOTE_ID 0 and only then queries its videos.
						DBUtils.updateShows(Videos.this, remoteShowList, true);
						DBUtils.updateShowVideos(Videos.this, remoteShowList, response);
					}
				return null;
			}
	
	
			@Override
			protected void onPostExecute(Void result) {
				// Clearing the flag stops onCreate from downloading automatically again.
				videosDownloadTask = null;
				AppData.isBulletinFirstAccess = false;
				try {
					// Restarting reruns onCreateLoader so the new rows are read; an
					// IllegalStateException is ignored so that the dialog below is still
					// dismissed.
					getSupportLoaderManager().restartLoader(0, null, Videos.this);
				} catch (IllegalStateException e) {
				}
				try {
					if (downloadProgressDialog != null && downloadProgressDialog.isShowing())
						downloadProgressDialog.dismiss();
				} catch (Exception e) {
				}
			}

			// A cancelled task never reaches onPostExecute, so release it here.
			@Override
			protected void onCancelled() {
				videosDownloadTask = null;
				try {
					if (downloadProgressDialog != null && downloadProgressDialog.isShowing())
						downloadProgressDialog.dismiss();
				} catch (Exception e) {
				}
			}
		};
		videosDownloadTask.execute(null, null, null);
		}
	}//End of download videos
	
	/**************************************************************************************
	 * Prepare Layout Programatically
	 **************************************************************************************/
	public void prepareLayout(){
		
		TextView titlebar = (TextView) findViewById(R.id.titleBar);
		titlebar.setTypeface(AppData.monotype_typeface);
		
		//Prepare Gridview
		final ExpandableHeightGridView videosGridView = (ExpandableHeightGridView) findViewById(R.id.videosGridView);
		videosGridView.setFastScrollEnabled(true);
		adapterList = new ArrayList<BaseAdapterItem>();
		videoAdapter = new AdvanceListAdapter(this, R.layout.videos_item_layout, adapterList,AppData.large_placeholder,isTablet);
		videosGridView.setAdapter(videoAdapter);
		videosGridView.setExpanded(true, videosGridView);
		
		videosGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				AppData.isClosed = false;
				if (Utils.isConnectingToInternet(Videos.this)){
					Log.i("Dialog", "VideoAd");
					// The dialog stays up until an ad callback calls dismissProgressDialog.
					progressDialog = ProgressDialog.show(Videos.this, "", "Loading...", true);
				}
				if (!AppData.isClosed){					
					AdRequest adRequest = new AdRequest();
					interstitialAd.loadAd(adRequest);
				}			
				// The position is valid in AppData.videoList because onLoadFinished fills it in
				// the same order as adapterList.
				clickedVideo = AppData.videoList.get(position);
				Utils.trackScreen(Videos.this, clickedVideo.title);				
				// The ad callbacks start playback only when urlStream is non-empty.
				clickedVideo.urlStream = clickedVideo.urlCdn;

			}
		});
	}
	
		/**
		 * Exceptions from dismissing, for example when the window is already gone, are swallowed.
		 */
		public void dismissProgressDialog(){
			try {
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			} catch(Exception e) { /* Do Nothing */ }
		}

	/**
	 * Rebuilds adapterList as a copy of AppData.videoList, in the same order, and redraws the
	 * grid.
	 */
	protected void refreshVideoList() {
		
		adapterList.clear();

		for (int aCount=0; aCount < AppData.videoList.size(); aCount++)
		{
			adapterList.add(AppData.videoList.get(aCount));
		}	
		videoAdapter.notifyDataSetChanged();
	}
	
	/**************************************************************************************
	 * SQLite Database Loader Callbacks
	 **************************************************************************************/
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		Uri CONTENT_URI = null;
		String sortOrder = null;
		CursorLoader cursorLoader = null;
		String showRemoteID = null;
		Cursor cursor = null;
		Show show  = null;

		CONTENT_URI = HeadlineProvider.BASE_CONTENT_URI.buildUpon().appendPath("show").build();
		// This first query runs synchronously through loadInBackground on the calling thread, only
		// to find the show row with remote ID 0.
		cursorLoader = new CursorLoader(this, CONTENT_URI, Shows.ShowQuery.PROJECTION, "REMOTE_ID = ?", new String[]{Integer.toString(0)}, null);
		cursor = cursorLoader.loadInBackground();
		if (cursor.moveToFirst()){
			show = new Show();
			show.remoteID = cursor.getInt(Shows.ShowQuery.COL_SHOW_REMOTE_ID_INDEX);
			show.about = cursor.getString(Shows.ShowQuery.COL_SHOW_ABOUT_INDEX);
			show.logo = cursor.getString(Shows.ShowQuery.COL_SHOW_LOGO_INDEX);
			show.sort_number = cursor.getInt(Shows.ShowQuery.COL_SHOW_SORT_NUMBER_INDEX);
			show.title = cursor.getString(Shows.ShowQuery.COL_SHOW_TITLE_INDEX);
			show.wallpaper = cursor.getString(Shows.ShowQuery.COL_SHOW_WALLPAPER_INDEX);
		} else show = null;
		cursor.close();

		// When the show exists, a loader for its videos is returned instead, newest first by
		// REMOTE_ID DESC; otherwise the show query loader is returned.
		if (show != null){
		showRemoteID = Integer.toString(show.remoteID);
		CONTENT_URI = HeadlineProvider.BASE_CONTENT_URI.buildUpon().appendPath("showvideo").appendPath(showRemoteID).build();
		sortOrder = "REMOTE_ID DESC";
		cursorLoader = new CursorLoader(this, CONTENT_URI, Shows.ShowVideoQuery.PROJECTION, null, null, sortOrder);
		}
		return cursorLoader;
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		// An empty cursor leaves the current lists and grid unchanged.
		if (cursor.moveToFirst())
		{			
			// AppData.videoList, AppData.playerList and adapterList are all cleared, so a reload
			// never duplicates entries.
			AppData.videoList.clear(); 
			AppData.playerList.clear();
			adapterList.clear();
			do {
				Video video = new Video();
				video.remoteID = cursor.getInt(Shows.ShowVideoQuery.COL_SHOW_VIDEO_REMOTE_ID_INDEX);
				video.title = cursor.getString(Shows.ShowVideoQuery.COL_SHOW_VIDEO_TITLE_INDEX);
				video.duration = cursor.getString(Shows.ShowVideoQuery.COL_SHOW_VIDEO_DURATION_INDEX);
				video.thumbURL = cursor.getString(Shows.ShowVideoQuery.COL_SHOW_VIDEO_BITMAP_URL_INDEX);
				video.urlCdn = cursor.getString(Shows.ShowVideoQuery.COL_SHOW_VIDEO_HQ_URL_INDEX);
				video.date = cursor.getString(Shows.ShowVideoQuery.COL_SHOW_VIDEO_DATE_INDEX);			
				AppData.videoList.add(video);	
				adapterList.add(video);
			} while(cursor.moveToNext());
			// The loader owns the cursor and closes it; it may deliver the same one again.
			videoAdapter.notifyDataSetChanged();
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {	}

	@Override
	public void onDismissScreen(Ad ad) {
		// After the interstitial closes, the clicked video is played unless the activity has been
		// destroyed.
		if(clickedVideo!=null && !AppData.isClosed )
		{
		dismissProgressDialog();
		if (!Utils.isStringEmpty(clickedVideo.urlStream)) Utils.preparePlaylist(this, clickedVideo);
		}
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		// On a failed ad, playback still goes ahead, so a missing ad never blocks the video.
		if(clickedVideo!=null && !AppData.isClosed )
		{
			 dismissProgressDialog();
		if (!Utils.isStringEmpty(clickedVideo.urlStream)) Utils.preparePlaylist(this, clickedVideo);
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

		// The dialog is dismissed and the interstitial shown if it is ready; playback waits for
		// onDismissScreen.
		if(!AppData.isClosed )
		  {
         dismissProgressDialog();
         if (interstitialAd.isReady()) {
			interstitialAd.show();
			}
		}
	}
}
