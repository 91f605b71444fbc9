/*
 * Shows one report as a page of the details ViewPager: its title, HTML body, large image and, for
 * video reports, a play icon. newInstance stores the report and position, onCreate reads them
 * back, and onActivityCreated builds the page through prepareLayout. A tap on the play icon shows
 * a loading dialog, loads an interstitial ad and records the video. The ad callbacks then show the
 * ad, or play the video once the ad is closed or fails to load. The font buttons change the stored
 * text sizes and reapply them to this report's views, which are found by tag in the pager.
 */
package com.valtelin.geodost.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.valtelin.geodost.AppData;
import com.valtelin.geodost.R;
import com.valtelin.geodost.data.Report;
import com.valtelin.geodost.data.Video;
import com.valtelin.geodost.utils.ImageLoader;
import com.valtelin.geodost.utils.Utils;

public class ReportDetailsFragment extends Fragment implements AdListener{

	public Report report;
	private int reportPos;
	private TextView reportTextView;
	private TextView reportTitleView;
	private ImageView playIconView;
	private NetworkImageView reportImageView;
	private ViewPager detailsViewPager;
	private InterstitialAd interstitialAd;	
	private TextView reportIndexTextView;
	private Button fontPlusButton;
	private Button fontMinusButton;
	/**
	 * Static, so one dialog reference is shared by every page of this fragment, and any page's
	 * callbacks or onDestroy act on whatever dialog it holds at that moment.
	 */
	private static ProgressDialog progressDialog = null;
	/**
	 * Set true in onDestroy and false in onActivityCreated, it keeps the click handler and the ad
	 * callbacks from opening dialogs or starting playback for a destroyed page.
	 */
	private boolean isClosed = false;
	/**
	 * Set only when the play icon is tapped with a non-empty playURL; the dismiss and failure
	 * callbacks start playback only when it is non-null.
	 */
	Video clickedVideo = null;

	static ReportDetailsFragment newInstance(Report rep,int pos) {
		ReportDetailsFragment f = new ReportDetailsFragment();
        f.report = rep;
        f.reportPos = pos;
        // Kept as arguments too, for the fragment that the system recreates after a rotation.
        Bundle args = new Bundle();
        args.putSerializable("report", rep);
        args.putInt("reportPos", pos);
        f.setArguments(args);
        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Overwrites the fields set by newInstance with the same values, so a page rebuilt from
		// its arguments alone gets the same state.
		report = (Report) getArguments().getSerializable("report");
		reportPos = getArguments().getInt("reportPos");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.report_details_layout, container, false);
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		isClosed=true;
		// The callbacks skip the dialog now, so it is dismissed here.
		dismissProgressDialog();
		progressDialog = null;
		if(interstitialAd!=null){
				interstitialAd.stopLoading();
				interstitialAd = null;
		}
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(AppData.imageLoaderVolley==null)			
			AppData.imageLoaderVolley = new ImageLoader(getActivity(), R.drawable.ic_placeholder_small);		
		// Taken from a static field of ReportDetails, so the font buttons can reach views in this
		// pager.
		detailsViewPager= ReportDetails.mViewPager;
		setHasOptionsMenu(true);
		isClosed = false;
		// Each page has its own interstitial; because its listener is this fragment, the Ad
		// callbacks below run for it.
		interstitialAd = new InterstitialAd(getActivity(), "YOUR_ADMOB_AD_UNIT_ID");		
		interstitialAd.setAdListener(this);
		// Must run before the next line, which uses the reportTextView it assigns, and after
		// onCreateView, because it reads getView().
		prepareLayout();
		// Plain newlines would collapse into spaces in Html.fromHtml, so they become <br>; "a\nb"
		// becomes "a<br>b" and shows on two lines.
		reportTextView.setText(Html.fromHtml(report.details.replaceAll("\n", "<br>")));
		if(reportImageView != null){
			reportImageView.setDefaultImageResId(R.drawable.ic_placeholder_large);
			reportImageView.setErrorImageResId(R.drawable.ic_placeholder_large);
			// Loads the URL through the shared loader, showing the large placeholder while loading
			// and on error.
			reportImageView.setImageUrl(report.largeBitmapURL, AppData.imageLoaderVolley);
			reportImageView.refreshDrawableState();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void prepareLayout(){
		reportTextView = (TextView)this.getView().findViewById(R.id.report_details);
		reportTitleView = (TextView)this.getView().findViewById(R.id.report_title);
		playIconView = (ImageView)this.getView().findViewById(R.id.play_icon);
		reportImageView = (NetworkImageView)this.getView().findViewById(R.id.report_bitmap);
		reportIndexTextView = (TextView)this.getView().findViewById(R.id.pager_index);
		fontPlusButton = (Button)this.getView().findViewById(R.id.font_increase);
		fontMinusButton = (Button)this.getView().findViewById(R.id.font_decrease);
		// Shows the position as passed against the adapter count, as in "3/10". A page restored
		// after a rotation comes before the new adapter and gets its saved text back.
		if(ReportDetails.mTabsAdapter != null)
			reportIndexTextView.setText(reportPos+"/"+ReportDetails.mTabsAdapter.getCount());
		// The play icon is set up only when titleType contains "video", for example "video_clip";
		// other reports keep the icon as the layout defines it.
		if(!Utils.isStringEmpty(report.titleType) && report.titleType.contains("video")){
			playIconView.setClickable(true);
			playIconView.setVisibility(View.VISIBLE);
			playIconView.setImageResource(R.drawable.play_icon_wallpaper);

			playIconView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (!Utils.isStringEmpty(report.playURL)) {
						// The dialog appears only when a connection is found, but the ad load
						// starts either way; its result comes back through onReceiveAd or
						// onFailedToReceiveAd.
						if (!isClosed) {
							if (Utils.isConnectingToInternet(getActivity())) {
								Log.i("Dialog", "VideoAd");
								progressDialog = ProgressDialog.show(
										getActivity(), "", "Loading...", true);
							}

							@SuppressWarnings("deprecation")
							AdRequest adRequest = new AdRequest();
							interstitialAd.loadAd(adRequest);
						}
						// Built even when the page is closed, so a later ad callback has a video
						// to play.
						clickedVideo = new Video();
						clickedVideo.title = report.title;
						Utils.trackScreen(getActivity(), clickedVideo.title);
						clickedVideo.urlStream = report.playURL;
					}
				}
			});
		}
		// The tags carry the remoteID so refreshTextSize can find this report's views among
		// sibling pages; remoteID 42 gives "TextView42" and "TitleTextView42".
		reportTextView.setTag("TextView"+report.remoteID);
		reportTitleView.setTag("TitleTextView"+report.remoteID);
		reportTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.getTitleTextSize(getActivity()));
		reportTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.getDetailsTextSize(getActivity()));
		reportTitleView.setTypeface(AppData.AGC_typeface);
		reportTextView.setTypeface(AppData.AGC_typeface);		
		reportTitleView.setText(Html.fromHtml(report.title));
		reportImageView.setTag("detail"+report.remoteID);		
		// The layout's image size is replaced only when both stored dimensions are positive.
		if(AppData.dimReportDetailsWidth>0 && AppData.dimReportDetailsHeight>0){
			android.view.ViewGroup.LayoutParams imageParams;
			imageParams = reportImageView .getLayoutParams();
			imageParams.width = AppData.dimReportDetailsWidth;
			imageParams.height = AppData.dimReportDetailsHeight;
			reportImageView.setLayoutParams(imageParams);
		}
		fontPlusButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.trackEvent(getActivity(), "UI", "btnFontPlus", "Increase Font", Utils.getTitleTextSize(getActivity()));
				// Each tap moves both stored sizes by one sp; a title of 18 and details of 14
				// become 19 and 15.
				Utils.updateTitleTextSizePref(getActivity(), Utils.getTitleTextSize(getActivity())+1);
				Utils.updateDetailsTextSizePref(getActivity(), Utils.getDetailsTextSize(getActivity())+1);
				refreshTextSize(getActivity(),detailsViewPager);
			}
		});
		fontMinusButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.trackEvent(getActivity(), "UI", "btnFontMinus", "Decrease Font", Utils.getTitleTextSize(getActivity()));
				Utils.updateTitleTextSizePref(getActivity(), Utils.getTitleTextSize(getActivity())-1);
				Utils.updateDetailsTextSizePref(getActivity(), Utils.getDetailsTextSize(getActivity())-1);
				refreshTextSize(getActivity(),detailsViewPager);
			}
		});
	}
	
	/**
	 * This method dismisses the currently showing progress dialog if any.
	 */
	public void dismissProgressDialog() {
		// Any exception during dismiss is swallowed, so a failed dismiss never ends the caller.
		try {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		} catch (Exception e) {
		}
	}	
	
	public void refreshTextSize(Context context, ViewPager detailsViewPager){
		if(report != null && detailsViewPager!= null){
			// Reassigns both view fields to whatever the tag lookup returns; when the page is not
			// in the pager they become null and nothing is resized.
			reportTextView = (TextView)detailsViewPager.findViewWithTag("TextView"+report.remoteID);
			reportTitleView = (TextView)detailsViewPager.findViewWithTag("TitleTextView"+report.remoteID);			
			if(reportTextView != null){
				reportTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.getDetailsTextSize(context));
				reportTextView.refreshDrawableState();
			}
			if(reportTitleView != null){
				reportTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.getTitleTextSize(context));
				reportTitleView.refreshDrawableState();
			}
		}
	}
	
	@Override
	public void onDismissScreen(Ad ad) {
		// Shares its steps with onFailedToReceiveAd: close the dialog, then play the video if it
		// has a stream URL.
		if (clickedVideo != null && !isClosed) {
			dismissProgressDialog();
			if (!Utils.isStringEmpty(clickedVideo.urlStream)) {
				Utils.preparePlaylist(getActivity(), clickedVideo);
			}
		}
		
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		if (clickedVideo != null && !isClosed) {
			dismissProgressDialog();
			if (!Utils.isStringEmpty(clickedVideo.urlStream)) {
				Utils.preparePlaylist(getActivity(), clickedVideo);
			}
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
		// Shows the ad only if it is ready; closing it then triggers onDismissScreen, which starts
		// the video.
		if (!isClosed) {
			dismissProgressDialog();
			if (interstitialAd.isReady())
				interstitialAd.show();
		}
	}
	
}
