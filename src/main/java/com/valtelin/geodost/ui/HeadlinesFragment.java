/*
 * Shows one subcategory's headlines as a large top report above an expandable grid of the
 * remaining reports, both filled from the local headline provider through a cursor loader, and
 * opens report details on a tap. doPrepareData restarts the loader and, when the subcategory's
 * isFirstAccess flag is set, downloads fresh headlines through RetainFragment, a retained progress
 * dialog that runs a MyTask AsyncTask. The task fetches JSON, parses it and stores it through
 * DBUtils, then reports back by calling this fragment's onActivityResult with RESULT_OK or
 * RESULT_CANCELED. On RESULT_OK the loader is restarted and the first-access flag is cleared.
 * Category lists, the shared image loader and all image dimensions come from static AppData
 * fields.
 */
package com.valtelin.geodost.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.valtelin.geodost.AppData;
import com.valtelin.geodost.R;
import com.valtelin.geodost.data.Report;
import com.valtelin.geodost.db.DBUtils;
import com.valtelin.geodost.provider.HeadlineProvider;
import com.valtelin.geodost.utils.AdvanceListAdapter;
import com.valtelin.geodost.utils.BaseAdapterItem;
import com.valtelin.geodost.utils.ExpandableHeightGridView;
import com.valtelin.geodost.utils.ImageLoader;
import com.valtelin.geodost.utils.JSONHelper;
import com.valtelin.geodost.utils.Settings;
import com.valtelin.geodost.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

/**
 * The fragment is its own loader callback, so onCreateLoader builds its queries from the current
 * subcategory fields, and refresh can point the same instance at another subcategory without
 * recreating it.
 */
public class HeadlinesFragment extends Fragment
implements LoaderManager.LoaderCallbacks < Cursor >{
		
	/**
	 * Key into AppData.CategoryList; for "popular" categories it is also the TYPE value matched in
	 * the provider queries.
	 */
	private String currentCat = "";
	/**
	 * Remote category id used in non-popular provider URIs; -1 means unset and blocks loading,
	 * opening details and menu refresh.
	 */
	int subCatId = -1;
	/**
	 * Index into the list AppData.CategoryList holds for currentCat; -1 means unset.
	 */
	int subCatPos = -1;
	RetainFragment headlinesDownloadTask;	
	/**
	 * Static, so once any instance finds tablet_indicator in its layout it stays true; MyTask
	 * reads it to choose thumbnail sizes.
	 */
	public static boolean isTablet = false;
	/**
	 * Backing list handed to headlineAdapter; onLoadFinished clears and refills this same object,
	 * so it must not be replaced after the adapter is built.
	 */
	private ArrayList<BaseAdapterItem> adapterList; 

	public AdvanceListAdapter headlineAdapter = null;
	static final String TASK_FRAGMENT_TAG = "task";
	/**
	 * Request code passed to setTargetFragment and checked in onActivityResult.
	 */
	static final int TASK_FRAGMENT = 0;
		
	/**
	 * Arguments outlive fragment recreation, and onCreate reads them back; note that the id is
	 * stored under "subCatRemoteId".
	 */
	static HeadlinesFragment newInstance(int pos, int id, String currentCat) {		
		HeadlinesFragment f = new HeadlinesFragment();

		Bundle args = new Bundle();
		args.putInt("subCatPos", pos);
		args.putInt("subCatRemoteId", id);
		args.putString("type", currentCat);
		f.setArguments(args);

		return f;
	}

		
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		subCatId = getArguments().getInt("subCatRemoteId");
	    subCatPos= getArguments().getInt("subCatPos");
	    currentCat = getArguments().getString("type");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View v = inflater.inflate(
                R.layout.gridview_layout, container, false);
		 return v;			
	}
	
	@Override
	public void onAttach(Activity activity) {	 
		super.onAttach(activity);
	}

	@Override
	public void onPause() {
		super.onPause();		
	}
	

	/**
	 * The view exists by now, so getView lookups work; prepareLayout must run before doPrepareData
	 * because onLoadFinished uses the adapter and list created there.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
			
		super.onActivityCreated(savedInstanceState);
		
		View tabIndicator = getView().findViewById(R.id.tablet_indicator);
		 if (tabIndicator != null)
			 isTablet = true;
		
		// One Volley image loader is created lazily and shared by every fragment and by
		// refreshTopReport.
		if(AppData.imageLoaderVolley == null )
			AppData.imageLoaderVolley = new ImageLoader(getActivity(), R.drawable.ic_placeholder_small);
						
		setHasOptionsMenu(true);
		
		prepareLayout();
		
		// Data is loaded only when both position and id were supplied.
		if(subCatPos != -1 && subCatId != -1)
		  doPrepareData();
	}
	
	
	/**
	 * Repoints the fragment at another subcategory; restarting loader 0 makes onCreateLoader
	 * rebuild both queries from the new fields.
	 */
	public void refresh(int pos, int id, String type ){
		subCatPos = pos;
		subCatId = id;
		currentCat = type;
		doPrepareData();	

	}
	
	/**
	 * Clears the old top report's title and image before reloading, so the previous subcategory's
	 * banner does not stay visible; the URL is dropped before the placeholder bitmap is set.
	 */
	public void refreshOnSwitch(int pos, int id, String type ){
		TextView tv = (TextView)getView().findViewById(R.id.report_title);
		NetworkImageView iv = (NetworkImageView)getView().findViewById(R.id.thumbnail);
		
		if (tv != null)
			tv.setText("");
		if (iv != null) {
			iv.setImageUrl(null, AppData.imageLoaderVolley);
			iv.setImageBitmap(Utils.getHeadlineTopPlaceholder(getActivity()));
		}
		refresh(pos, id, type );
		
	}
	
	
	public void onResume(){
		super.onResume();
		Log.i("viewpager", "onResumeCalled");
		
	}
	@Override
	public void onStop(){		
		
		super.onStop();
	}
	public void onDestroy() {	
		super.onDestroy();
	}
	
	
	/**
	 * Sizes the top image from AppData only when both dimensions are positive, otherwise the
	 * layout's own size stays, then creates the adapter and wires clicks; index 0 always means the
	 * top report.
	 */
	public void prepareLayout(){
	    NetworkImageView topReportImageView = (NetworkImageView) getView().findViewById(R.id.thumbnail);
	        	  
	    if (AppData.dimTopReportWidth > 0 && AppData.dimTopReportHeight > 0){	
	    	ViewGroup.LayoutParams imageParams = topReportImageView.getLayoutParams();	    
	    	imageParams.width =	AppData.dimTopReportWidth;
	    	imageParams.height = AppData.dimTopReportHeight;	    
	    	topReportImageView.setLayoutParams(imageParams);
	    }
		  
	    TextView tv = (TextView)getView().findViewById(R.id.title);
	    if (tv != null){
	    	tv.setTypeface(AppData.AGC_typeface);
	    	
	    }
	    	
	  
	    	
	    //headline report details
	    topReportImageView.setOnClickListener(
	    	    new View.OnClickListener() {
	    	        public void onClick(View v) {	
	    	         	openReportDetails(0);
	    	        }
	    	    });
	    
	    ExpandableHeightGridView gridView = (ExpandableHeightGridView)getView().findViewById(R.id.videosGridView);
	    gridView.setFastScrollEnabled(true);
	   
	    adapterList = new ArrayList<BaseAdapterItem>();
      
        headlineAdapter = new AdvanceListAdapter(getActivity(),R.layout.videos_item_layout, adapterList, AppData.large_placeholder, isTablet);
        gridView.setAdapter(headlineAdapter);
        gridView.setExpanded(true,gridView);
        gridView.setClickable(true);
       	        		
		
	
		// grid items follow the top report, so their indices are shifted by one
	
	   gridView.setOnItemClickListener ( new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{			     				 
				 // For example, tapping grid position 2 opens reportIndex 3.
				 openReportDetails(position+1);
			}
			} );
	    
	 
	  }
 		
	
	
	/**
	 * Does nothing until position, id and a non-empty category are set, and always returns true.
	 * The extras identify the report by its index within the subcategory, and the display name is
	 * read from CategoryList at subCatPos; the same slide-in animation is passed for enter and
	 * exit.
	 */
	public boolean openReportDetails(int index){		
        if (subCatId != -1 && subCatPos != -1 && !"".equals(currentCat)){
		  Intent intent = new Intent(getActivity(), ReportDetails.class);
		  intent.putExtra("reportIndex", index);
		  intent.putExtra("subCatRemoteId", subCatId);
		  intent.putExtra("currentCategory",currentCat);
		  
		  String name = "";  		 		  		  
			  name = AppData.CategoryList.get(currentCat).get(subCatPos).name;			  		  
		
		  intent.putExtra("subCatName", name);
		  startActivity(intent);
		  getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_in);
        }      
		return true;
	}

	
	/**
	 * Restarts the loader first so cached rows show at once, then downloads only on the
	 * subcategory's first access; the flag is read while holding the CategoryList lock, using
	 * local copies of the category and position.
	 */
	public void doPrepareData() {
		
		//load headlines from db at background
				getLoaderManager().restartLoader(0, null, this);
		
		
		synchronized(AppData.CategoryList){
		  	//download from internet
			String currentType = currentCat;
			int localSubCatId = subCatPos;
			if (currentType != null && localSubCatId != -1){				
				if (AppData.CategoryList != null && AppData.CategoryList.containsKey(currentType)
					&& AppData.CategoryList.get(currentType).get(localSubCatId).isFirstAccess)
						downloadHeadlines();	    			
			}
   
	    	
		}
	}




	/**
	 * Called directly by RetainFragment rather than by an activity. Only RESULT_OK reloads and
	 * clears isFirstAccess, so a failed download is tried again on the next doPrepareData, and the
	 * RESULT_CANCELED that onDismiss also sends changes nothing here. An IllegalStateException
	 * skips both steps and leaves the flag set.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == TASK_FRAGMENT)) {
	        	if (resultCode == android.app.Activity.RESULT_OK) {
					try {					    
						//render again
						getLoaderManager().restartLoader(0, null, this);
					    
					    // set first access flag to false
					    if (AppData.CategoryList.containsKey(currentCat))
					    	AppData.CategoryList.get(currentCat).get(subCatPos).isFirstAccess = false;
					    
					      	
					} catch (IllegalStateException e) {						
					}
				}
		}
	}	
	
	
	
	/**
	 * Does nothing offline. Each call makes a new RetainFragment whose onCreate starts the task
	 * once show commits, and the category and position captured here are the ones the task
	 * downloads.
	 */
	public void downloadHeadlines() {		
        if (Utils.isConnectingToInternet(getActivity())) {
        	headlinesDownloadTask = new RetainFragment();
        	headlinesDownloadTask.setTask(new MyTask(),currentCat,subCatPos);					// hand it the task it should execute
        	headlinesDownloadTask.setTargetFragment(this, TASK_FRAGMENT);	// you MUST set the target fragment ...

        		// ... to this fragment so the fragment can call back here.
        	headlinesDownloadTask.show(getFragmentManager(), TASK_FRAGMENT_TAG);	
        }       
	}
	
	
	/**
	 * Static, so it holds no reference to HeadlinesFragment; it reaches the activity through the
	 * retained RetainFragment. It returns true only when the request succeeds, the code is 200,
	 * parsing and storage succeed, and the task was not cancelled.
	 */
	public static class MyTask extends AsyncTask<Void, Void, Boolean> {
		RetainFragment mFragment;
        int mProgress = 0;
        private String type;
        private int subCatIndex = -1;
       	
        /**
         * Must run before execute; RetainFragment.setTask calls it for that reason.
         */
        void setFragment(RetainFragment fragment, String type, int subCatIndex)	{
            mFragment = fragment;
            this.type = type;
            this.subCatIndex = subCatIndex;
        }
        
        @Override
        protected Boolean doInBackground(Void... ignore) {
         	 Hashtable<String, String> response;
         	 try{
         		 //download
                int w, h = 0; 
           	  	// The grid thumbnail size depends on the static isTablet flag.
           	  	if (isTablet){
           	  		w = AppData.dimTabletBulletinThumbWidth;
				  	h = AppData.dimTabletBulletinThumbHeight;			  	
           	  	}else{
           	  		w = AppData.dimBulletinThumbWidth;
				  	h = AppData.dimBulletinThumbHeight;
           	  	}
           	  	
           	    // Popular categories use one URL template filled with grid, top-report and detail
           	    // sizes; Locale.US keeps the digits ASCII.
           	    if (type.contains("popular"))
           		   response = Utils.executeURL( mFragment.getActivity(), 
           		    				String.format(Locale.US,Settings.URL_POPULAR_JSON,w,h,AppData.dimTopReportWidth,AppData.dimTopReportHeight,
           				   											AppData.dimReportDetailsWidth, AppData.dimReportDetailsHeight),
           		    				20);
           		   
           		   
           			 else{
            		    	// Other categories send the remote id from
            		    	// CategoryList[type][subCatIndex], full=0 and the same six sizes; for
            		    	// example, with w=200 and h=150 the query contains "&hw=200&hh=150".
            		    	response = Utils.executeURL( mFragment.getActivity(), 
            		    				String.format(Locale.US,"%s?cat=%d&full=%d&hw=%d&hh=%d&htrw=%d&htrh=%d&hrdw=%d&hrdh=%d",Settings.URL_HEADLINES_JSON,
            		    						AppData.CategoryList.get(type).get(subCatIndex).remoteID,
            		    						0, w, h, AppData.dimTopReportWidth,AppData.dimTopReportHeight,
            		    					 	AppData.dimReportDetailsWidth, AppData.dimReportDetailsHeight),
            		    				20);           			 
           			 }
         	 }catch(Exception e){
         		 // Any exception, including a missing category entry, ends as false and so as
         		 // RESULT_CANCELED.
         		 return false;    		
         	 }
            		  
         	 // A non-200 code skips parsing and caching and ends as RESULT_CANCELED too.
         	 if (Integer.parseInt(response.get("code")) == 200){
         		 // Parsed reports are tagged with the subcategory's remote id and stored under
         		 // type together with the whole response; a parse or storage failure returns
         		 // false.
         		 try{
         		    //parse the result
        			ArrayList<Report> remoteReportList = JSONHelper.buildReportList(response.get("data"), AppData.CategoryList.get(type).get(subCatIndex).remoteID);						

        			//forward to model for caching
        			DBUtils.updateHeadlines(mFragment.getActivity(), remoteReportList, type, response);
         		 }catch(Exception e){
         			 return false;
         		 }
         	 }else return false;
         	 
         	 // If cancel(false) was called, AsyncTask delivers onCancelled instead of
         	 // onPostExecute, so taskFinished is not reached.
         	 return !isCancelled();           	            
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread; mFragment is retained, so it is still valid after a rotation,
            // and the result is reported before the dialog is dismissed.
            if (mFragment != null) {
            	
                mFragment.taskFinished(result);
                if(mFragment.mProgressDialog != null)
                	mFragment.mProgressDialog.dismiss();
            }
        }
    }


/**
 * Non-cancelable progress dialog that owns the download task; because it is retained, the task and
 * target fragment survive activity recreation. It talks to HeadlinesFragment only through the
 * target's onActivityResult.
 */
public static class RetainFragment extends DialogFragment {
	private MyTask mTask;
    private Object mObject;
    private ProgressDialog mProgressDialog = null;
    /**
     * Must be called before show, because onCreate executes the task.
     */
    public void setTask(MyTask task, String type, int subCatIndex) {
        mTask = task;
        mTask.setFragment(this,type,subCatIndex);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs once per retained instance, so the task is executed only once even across
        // configuration changes.
        setRetainInstance(true);
        if (mTask != null)
            mTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	// No content view; only the dialog from onCreateDialog is shown.
    	return null;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
             
   
   	 	// Kept in a field so MyTask.onPostExecute can dismiss it directly.
   	 	mProgressDialog = new ProgressDialog(getActivity());
   	 	mProgressDialog.setTitle("Loading Headlines...");
   	    mProgressDialog.setMessage("Please Wait");
   	    mProgressDialog.setCancelable(false);
   	    
   	    return mProgressDialog;            		
    }
    
    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the view teardown during recreation from firing
        // onDismiss, which would cancel the task.
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
	
    @Override
    public void onDismiss(DialogInterface dialog) {
    	
    	// A user-visible dismiss cancels the task without interrupting it and reports
    	// RESULT_CANCELED to the target.
    	super.onDismiss(dialog);
    	
    	if  (mTask != null)
    		mTask.cancel(false);
    	
        if ((getTargetFragment() != null)){        	
        	
        	getTargetFragment().onActivityResult(
                HeadlinesFragment.TASK_FRAGMENT,
                android.app.Activity.RESULT_CANCELED, null);
        }	            
    }
    
    
    
	@Override
		public void onResume(){
			super.onResume();

			// If the task finished while this was paused, taskFinished could not dismiss, so the
			// dismiss happens on return.
			if(mTask == null){
				dismiss();			
			}	
		}


    /**
     * Dismisses only when resumed, because dismissing commits a fragment transaction, which is not
     * allowed after state is saved; onResume covers the other case. mTask is cleared so that
     * onResume knows the work is done.
     */
    public void taskFinished(Boolean result) {
   
       if (isResumed())
            dismiss();

       mTask = null;
       if ((getTargetFragment() != null)){
           if (result)
               getTargetFragment().onActivityResult(
                    HeadlinesFragment.TASK_FRAGMENT,
                    Activity.RESULT_OK, null);
           else
        	   getTargetFragment().onActivityResult(
        			   HeadlinesFragment.TASK_FRAGMENT,
        			   android.app.Activity.RESULT_CANCELED, null);
       }
    };

    /**
     * Holds an arbitrary object that stays with this retained instance across recreation.
     */
    public void setObject(Object object) {
        mObject = object;
    }

    public Object getObject() {
        return mObject;
    }    
}

	
	
	/**
	 * Called when the options menu is first created.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		inflater.inflate(R.menu.actionbar_menu, menu);
	}	
	
	
	 /**
	  * The refresh item downloads regardless of isFirstAccess, after tracking a screen and event
	  * named after the subcategory; every item is reported as handled.
	  */
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) 
	 {
		
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId())
		{
			case  R.id.refreshReports 	: {	    			
    								   if (subCatId != -1 && subCatPos != -1){   									   
    									   synchronized(AppData.CategoryList){
											   	Utils.trackScreen(getActivity(), AppData.CategoryList.get(currentCat).get(subCatPos).name);
											   	Utils.trackEvent(getActivity(), "UI", "btnRefresh","Refresh"+ AppData.CategoryList.get(currentCat).get(subCatPos).name, null );    					   	
											   }
    									   downloadHeadlines();											  										
    								   }
    								   break;
               }
			default : {}
		}	 	           
	       
		 return true;
	 }


	
	/**
	 * Fills the top banner; the default and error placeholders are set before the URL, so a
	 * pending or failed image shows the large placeholder. The background is an ARGB color with
	 * alpha below FF, so the title strip is partly transparent.
	 */
	private boolean refreshTopReport(Report rpt)	{
		
		
		TextView tv = (TextView)getView().findViewById(R.id.report_title);
		NetworkImageView iv = (NetworkImageView)getView().findViewById(R.id.thumbnail); 
		LinearLayout titleLayout = (LinearLayout) getView().findViewById(R.id.report_title_layout); 
		
		if (titleLayout != null)
			titleLayout.setBackgroundColor(  Color.parseColor("#C0134B9E"));
		
		if (tv != null)
			tv.setText(rpt.title);
		
		if (iv != null){
			iv.setDefaultImageResId(R.drawable.ic_placeholder_large);	        
			iv.setErrorImageResId(R.drawable.ic_placeholder_large);
			iv.setImageUrl(rpt.topBitmapURL, AppData.imageLoaderVolley);
			iv.refreshDrawableState();
		
		}
		
		return true;
	}




/**
 * The order of PROJECTION defines the COL_ indices, so moving or adding a column means updating
 * them; for example, TOP_BITMAP_URL is entry 9.
 */
public interface HeadlineQuery {
	public static final String[] PROJECTION = new String[] {
	    "REMOTE_ID",
		"TITLE",	//1
		"POSITION",
		"DETAILS",
		"ABSOLUTE_URL",
		"CAT_ID",
		"LOCATION",
		"LARGE_BITMAP_URL", //7
		"SMALL_BITMAP_URL",
		"TOP_BITMAP_URL",
		"TYPE", //10
		"TITLE_TYPE",
		"PLAY_URL"
	};

	
	
	static final int COL_HEADLINE_REMOTE_ID_INDEX = 0;
	static final int COL_HEADLINE_TITLE_INDEX = 1;
	static final int COL_HEADLINE_POSITION_INDEX = 2;
	static final int COL_HEADLINE_DETAILS_INDEX = 3;
	static final int COL_HEADLINE_ABSOLUTE_URL_INDEX = 4;
	static final int COL_HEADLINE_CAT_ID_INDEX = 5;
	static final int COL_HEADLINE_LOCATION_INDEX = 6;
	static final int COL_HEADLINE_THUMB_LARGE_INDEX = 7;
	static final int COL_HEADLINE_THUMB_SMALL_INDEX = 8;
	static final int COL_HEADLINE_THUMB_TOP_INDEX = 9;
	static final int COL_HEADLINE_TYPE_INDEX = 10;
	static final int COL_HEADLINE_TITLE_TYPE_INDEX = 11;
	static final int COL_HEADLINE_PLAY_URL_INDEX = 12;
	

}

/**
 * Returns null while position or id is unset. Otherwise it queries the top report: for popular
 * categories, the row with the smallest POSITION of that TYPE; for others, the row with the
 * largest REMOTE_ID in CAT_ID. If one exists, it is shown and a second loader is returned for
 * every other row.
 */
@Override
public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
	
	CursorLoader cursorLoader = null;
	Uri contentUri;
	
	if (subCatId != -1 && subCatPos != -1){
		// first query the top report, then load the rest of the list without it
		if (currentCat.contains("popular")){
			contentUri = HeadlineProvider.BASE_CONTENT_URI.buildUpon().appendPath("category").appendPath(currentCat).build();
			cursorLoader = new CursorLoader(getActivity(), contentUri,
					HeadlineQuery.PROJECTION, "POSITION = (select min(POSITION) from REPORT where TYPE = ?)" , new String[] { currentCat },	null);
		}else{
			contentUri = HeadlineProvider.BASE_CONTENT_URI.buildUpon().appendPath("category").appendPath(Integer.toString(subCatId)).appendPath("report").build();
			cursorLoader = new CursorLoader(getActivity(), contentUri,
					HeadlineQuery.PROJECTION, "REMOTE_ID = (select max(REMOTE_ID) from REPORT where CAT_ID = ?)" , new String[] { Integer.toString(subCatId) },	null);			
		}
		
		
		// Runs the top-report query at once on the calling thread, so its remote id is known
		// before the grid loader is built.
		Cursor cursor = cursorLoader.loadInBackground();
		
		  // With nothing cached, the top-report loader is returned unchanged, so the grid runs the
		  // same query; this first cursor is closed either way.
		  if (cursor.moveToFirst()) {         
          	  Report rpt = new Report();
          	  
              rpt.catID = cursor.getInt(HeadlineQuery.COL_HEADLINE_CAT_ID_INDEX); 
              rpt.remoteID = cursor.getInt(HeadlineQuery.COL_HEADLINE_REMOTE_ID_INDEX);
              rpt.position = cursor.getInt(HeadlineQuery.COL_HEADLINE_POSITION_INDEX);
              rpt.title = cursor.getString(HeadlineQuery.COL_HEADLINE_TITLE_INDEX);
              rpt.details = cursor.getString(HeadlineQuery.COL_HEADLINE_DETAILS_INDEX);
              rpt.absoluteURL = cursor.getString(HeadlineQuery.COL_HEADLINE_ABSOLUTE_URL_INDEX);
              rpt.smallBitmapURL = cursor.getString(HeadlineQuery.COL_HEADLINE_THUMB_SMALL_INDEX);
              rpt.largeBitmapURL = cursor.getString(HeadlineQuery.COL_HEADLINE_THUMB_LARGE_INDEX);
              rpt.topBitmapURL = cursor.getString(HeadlineQuery.COL_HEADLINE_THUMB_TOP_INDEX);
              rpt.location = cursor.getString(HeadlineQuery.COL_HEADLINE_LOCATION_INDEX);
              rpt.type = cursor.getString(HeadlineQuery.COL_HEADLINE_TYPE_INDEX);
              
            
              // The Report holds copied values, so the cursor can be closed before the UI is
              // updated.
              cursor.close();
              refreshTopReport(rpt);
              
              // Excludes the top report from the grid; for example, top remote id 4312 gives
              // "remote_id != 4312". Popular categories sort by POSITION ascending, and the rest
              // sort by REMOTE_ID descending.
              String remoteID = Integer.toString(rpt.remoteID);
              
              if (currentCat.contains("popular")){
      			contentUri = HeadlineProvider.BASE_CONTENT_URI.buildUpon().appendPath("category").appendPath(currentCat).build();
      			String sortOrder = "POSITION COLLATE LOCALIZED ASC";
      			cursorLoader = new CursorLoader(getActivity(), contentUri,
        				HeadlineQuery.PROJECTION, "remote_id != "+ remoteID, null, sortOrder);
              }else{
            	  contentUri = HeadlineProvider.BASE_CONTENT_URI.buildUpon().appendPath("category").appendPath(Integer.toString(subCatId)).appendPath("report").build();
            	  String sortOrder = "REMOTE_ID COLLATE LOCALIZED DESC";
            	  cursorLoader = new CursorLoader(getActivity(), contentUri,
            				HeadlineQuery.PROJECTION, "remote_id != "+ remoteID, null, sortOrder);
              }
		  } else cursor.close();
		
	}
	
	return cursorLoader;
	
}

/**
 * A null cursor leaves the grid as it is; an empty one clears it. Rows are copied in cursor order,
 * including title type and play URL, which the top report does not read.
 */
@Override
public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
	if (cursor != null) {
		adapterList.clear();
		if (cursor.moveToFirst()) {
		  do{
          	  Report rpt = new Report();
          	  
              rpt.catID = cursor.getInt(HeadlineQuery.COL_HEADLINE_CAT_ID_INDEX); 
              rpt.remoteID = cursor.getInt(HeadlineQuery.COL_HEADLINE_REMOTE_ID_INDEX);
              rpt.position = cursor.getInt(HeadlineQuery.COL_HEADLINE_POSITION_INDEX);
              rpt.title = cursor.getString(HeadlineQuery.COL_HEADLINE_TITLE_INDEX);
              rpt.details = cursor.getString(HeadlineQuery.COL_HEADLINE_DETAILS_INDEX);
              rpt.absoluteURL = cursor.getString(HeadlineQuery.COL_HEADLINE_ABSOLUTE_URL_INDEX);
              rpt.smallBitmapURL = cursor.getString(HeadlineQuery.COL_HEADLINE_THUMB_SMALL_INDEX);
              rpt.largeBitmapURL = cursor.getString(HeadlineQuery.COL_HEADLINE_THUMB_LARGE_INDEX);
              rpt.topBitmapURL = cursor.getString(HeadlineQuery.COL_HEADLINE_THUMB_TOP_INDEX);
              rpt.location = cursor.getString(HeadlineQuery.COL_HEADLINE_LOCATION_INDEX);
              rpt.type = cursor.getString(HeadlineQuery.COL_HEADLINE_TYPE_INDEX);
              rpt.titleType = cursor.getString(HeadlineQuery.COL_HEADLINE_TITLE_TYPE_INDEX);
              rpt.playURL = cursor.getString(HeadlineQuery.COL_HEADLINE_PLAY_URL_INDEX);
 
              adapterList.add(rpt);
 		  }  while (cursor.moveToNext());
		}
		
		// The loader owns the cursor and closes it; it may deliver the same one again.
		headlineAdapter.notifyDataSetChanged();
	}
}

/**
 * Nothing to release, because adapterList holds copied Report objects and no cursor.
 */
@Override
public void onLoaderReset(Loader<Cursor> loader) {
}
	
	
}
