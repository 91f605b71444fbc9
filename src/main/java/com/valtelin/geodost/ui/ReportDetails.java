/*
 * Shows the reports of one category as swipeable detail pages, with one banner ad and a share
 * dialog. onCreate copies the start index, subcategory id, category and subcategory name from the
 * intent into static fields, then starts a cursor loader. onCreateLoader builds the content URI
 * and sort order from those fields. onLoadFinished turns each row into a Report, wraps the list in
 * a new TabsAdapter and jumps to the start index. Each page change reloads the ad, records a
 * screen view and refreshes the text size; onResume places the ad, and onDestroy tears down the
 * pager, adapter, ad and dialog.
 */
package com.valtelin.geodost.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.ads.doubleclick.DfpExtras;
import com.valtelin.geodost.AppData;
import com.valtelin.geodost.R;
import com.valtelin.geodost.data.Report;
import com.valtelin.geodost.provider.HeadlineProvider;
import com.valtelin.geodost.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReportDetails extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Null until the first load finishes and again after onDestroy; it is replaced by each
     * finished load.
     */
    public static TabsAdapter mTabsAdapter;
    public static ViewPager mViewPager;
    private CharSequence mTitle;
    /**
     * Static, so the button listeners built in showShareDlg can dismiss it; onDestroy dismisses
     * any that is still open.
     */
    public static AlertDialog shareAlert;

    TabHost mTabHost;
    Report report;
    /**
     * These four statics are read by onCreateLoader and by the tracking calls, so they must be
     * filled before initLoader runs.
     */
    static int reportPosition;
    static int subCatId;
    static String currentCat;
    static String subCatName;
    private AdView reportDetailsAdView = null;
    private LinearLayout adContainerLayout;
    private AdRequest dfpRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_details_pager);
        adContainerLayout = (LinearLayout) findViewById(R.id.adContainer);
        // The intent must carry extras, since getExtras() is dereferenced directly. A missing
        // reportIndex or subCatRemoteId reads as 0. currentCategory must be present, because
        // onCreateLoader calls contains on it.
        reportPosition = getIntent().getExtras().getInt("reportIndex");
        subCatId = getIntent().getExtras().getInt("subCatRemoteId");
        currentCat = getIntent().getExtras().getString("currentCategory");
        subCatName = getIntent().getExtras().getString("subCatName");

        ActionBar bar = this.getSupportActionBar();
        // The title is hidden in favour of the logo, and the up button is handled by the
        // android.R.id.home branch in onOptionsItemSelected.
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setTitle("");
        bar.setLogo(R.drawable.header_logo);

        mViewPager = (ViewPager) findViewById(R.id.pager);

        // Loader callbacks come back to this activity; id 0 is the only loader it uses.
        getSupportLoaderManager().initLoader(0, null, this);
        setTitle("");
        final ReportDetails details = this;
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Locking on the static adapter requires it to be non-null. Page changes only
                // begin after onLoadFinished sets it and hands it to the pager.
                synchronized (ReportDetails.mTabsAdapter) {
                    // After a rotation the stored reports arrive before onResume builds the request;
                    // onResume then loads the ad.
                    if (dfpRequest != null) loadAd();
                    // The screen name joins category, subcategory name and report URL with dashes;
                    // for example "popular", "Top" and "u" give "popular-Top-u".
                    Utils.trackScreen(details, currentCat + "-" + subCatName + "-" + mTabsAdapter.reportList.get(mViewPager.getCurrentItem()).absoluteURL);
                    // getItem builds a new ReportDetailsFragment for the current report rather
                    // than returning the instance on screen, and refreshTextSize is given the
                    // activity and the pager.
                    ReportDetailsFragment frag = (ReportDetailsFragment) mTabsAdapter.getItem(mViewPager.getCurrentItem());
                    frag.refreshTextSize(details, mViewPager);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The same right_slide_in animation is passed for both the entering and the exiting
        // activity.
        overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_in);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.report_details_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // After the share dialog opens, control continues to the home check below; it does not
        // match, so the result comes from super.
        case R.id.shareReport:
            Utils.trackEvent(ReportDetails.this, "UI", "btnShare", "Share Headline", null);
            showShareDlg();
            break;
        }

        // Up behaves like back, with the same animation.
        if (item.getItemId() == android.R.id.home) {
            overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_in);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the current page's report in the report field, so every button acts on the report
     * that was shown when the dialog opened. The dialog cannot be dismissed by touching outside
     * it; its only dialog button is labelled Cancel and dismisses it. Each share button dismisses
     * the dialog after it acts, but the browser button leaves it open when the URL is empty.
     */
    public void showShareDlg() {
        report = mTabsAdapter.reportList.get(mViewPager.getCurrentItem());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_share_dlg_layout, (ViewGroup) findViewById(R.id.share_dlg_layout_root));

        TextView titleView = new TextView(this);

        titleView.setText("Share");
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setTextColor(Color.WHITE);
        titleView.setPadding(0, 5, 0, 5);
        builder.setCancelable(false).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                shareAlert.dismiss();
            }
        });
        layout.findViewById(R.id.btn_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent(getApplicationContext(), "SHARE", "btnShareEmail", "Share - Email", null);
                String shareReportBody = String.format("I'd like you to check out this story:\n%s\n\nShared from GeoDost Android App", report.absoluteURL);

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to apps that handle email messages.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this story on GeoDost");
                emailIntent.putExtra(Intent.EXTRA_TEXT, shareReportBody);
                Intent chooser = Intent.createChooser(emailIntent, "Select an App to share this story through.");
                startActivity(chooser);
                shareAlert.dismiss();
            }
        });
        layout.findViewById(R.id.btn_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent(getApplicationContext(), "SHARE", "btnShareFacebook", "Share - Facebook", null);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, report.title);
                shareIntent.putExtra(Intent.EXTRA_TEXT, report.absoluteURL);

                boolean isFbFound = false;
                // Lists every activity that accepts a plain-text ACTION_SEND. The first one whose
                // class name contains the searched text (case-sensitive) is launched directly
                // through an explicit component.
                List<ResolveInfo> activityList = v.getContext().getPackageManager().queryIntentActivities(shareIntent, 0);
                for (final ResolveInfo app : activityList) {
                    if ((app.activityInfo.name).contains("facebook")) {
                        final ActivityInfo activity = app.activityInfo;
                        final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                        // setComponent makes the intent explicit, and NEW_TASK allows starting it
                        // from the view's context.
                        shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        shareIntent.setComponent(name);
                        v.getContext().startActivity(shareIntent);
                        isFbFound = true;
                        break;
                    }
                }
                // With no match, an OK dialog is shown, and the share dialog is still dismissed
                // below.
                if (!isFbFound) {
                    Utils.showOkDialog(ReportDetails.this, "Please intall facebook app to share.");
                }
                shareAlert.dismiss();
            }
        });

        layout.findViewById(R.id.btn_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.trackEvent(getApplicationContext(), "SHARE", "btnShareTwitter", "Share - Twitter", null);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, report.title);
                // The text is the title, then "\n\r", then the URL run through Utils.shortenUrl.
                shareIntent.putExtra(Intent.EXTRA_TEXT, report.title + "\n\r" + Utils.shortenUrl(report.absoluteURL));

                boolean isTwitterFound = false;
                List<ResolveInfo> activityList = v.getContext().getPackageManager().queryIntentActivities(shareIntent, 0);
                for (final ResolveInfo app : activityList) {
                    // Unlike the substring check above, this one requires an exact activity class
                    // name.
                    if ("com.twitter.android.PostActivity".equals(app.activityInfo.name)) {
                        final ActivityInfo activity = app.activityInfo;
                        final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                        shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        shareIntent.setComponent(name);
                        v.getContext().startActivity(shareIntent);
                        isTwitterFound = true;
                        break;
                    }
                }
                if (!isTwitterFound) {
                    Utils.showOkDialog(ReportDetails.this, "Please intall twitter app to share.");
                }
                shareAlert.dismiss();
            }
        });
        layout.findViewById(R.id.btn_open_in_browser).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With an empty URL nothing happens and the dialog stays open.
                if (Utils.isStringEmpty(report.absoluteURL) == false) {
                    Utils.trackEvent(getApplicationContext(), "SHARE", "btnOpenBrowser", "Share - Browser", null);
                    Uri absUrl = Uri.parse(report.absoluteURL);
                    Intent absPageIntent = new Intent(Intent.ACTION_VIEW);
                    absPageIntent.setData(absUrl);
                    startActivity(absPageIntent);
                    shareAlert.dismiss();
                }
            }
        });

        builder.setView(layout);
        builder.setCustomTitle(titleView);
        shareAlert = builder.create();
        shareAlert.show();
    }

    /**
     * Posts the launch to the UI thread, so the method can be called from any thread; the final
     * local lets the Runnable capture the URI.
     */
    public void redirectUser(Uri url) {
        final Uri authUrl = url;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent authIntent = new Intent(Intent.ACTION_VIEW);
                authIntent.setData(authUrl);

                startActivity(authIntent);
            }
        });

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title is stored and forwarded to the support action bar; onCreate passes an empty
        // string.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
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
    public void onResume() {
        super.onResume();

        // Unlike in PopularFeatured, the request here is an instance field. The request and view
        // are created only when missing, so resumes reuse them.
        if (dfpRequest == null) {
            dfpRequest = new AdRequest();
        }
        if (reportDetailsAdView == null) {
            reportDetailsAdView = new AdView(this, Utils.getadSize(), String.format("/YOUR_DFP_NETWORK_ID/android_geodost_newsdetail_%s", Utils.getadSizeName()));
        }

        // loadAd dereferences both dfpRequest and reportDetailsAdView, so it must follow the
        // creation steps above.
        loadAd();
        adContainerLayout.setMinimumHeight(Utils.getadSize().getHeight());

        // The cast requires the ad view's previous parent to be a LinearLayout. Detaching it first
        // lets it be added to this container.
        if (reportDetailsAdView != null && reportDetailsAdView.getParent() != null) {
            ((LinearLayout) reportDetailsAdView.getParent()).removeAllViews();
        }
        adContainerLayout.setVisibility(View.VISIBLE);
        // Clearing the container first leaves exactly one child, the ad view.
        adContainerLayout.removeAllViews();
        adContainerLayout.addView(reportDetailsAdView);
        // If the reports are already loaded, the screen is tracked now. Otherwise the flag hands
        // tracking to onLoadFinished.
        if (mTabsAdapter != null && mTabsAdapter.reportList.size() > mViewPager.getCurrentItem()) {
            Utils.trackScreen(this, currentCat + "-" + subCatName + "-" + mTabsAdapter.reportList.get(mViewPager.getCurrentItem()).absoluteURL);
        }else {
            trackFirstScreen = true;
        }
    }

    private void loadAd() {
        DfpExtras extras = new DfpExtras();
        if (AppData.currentCat != null) {
            extras.addExtra("cat_name", AppData.currentCat.toLowerCase(Locale.US));
        }
       Utils.addDFPCustomVars(extras);
        dfpRequest.setNetworkExtras(extras);
        reportDetailsAdView.loadAd(dfpRequest);

    }

    /**
     * Set by onResume when no report is available yet; onLoadFinished clears it only after
     * tracking a start at item 0.
     */
    boolean trackFirstScreen = false;

    @Override
    public void onStop() {
        // onStop and onDestroy both reset this flag.
        if (AppData.isClicked) {
            AppData.isClicked = false;
        }

        Log.i("OutOfMemError", "ReportDetails:onStopCalled");
        super.onStop();

    }

    @Override
    public void onDestroy() {
        if (AppData.isClicked) {
            AppData.isClicked = false;
        }
        Log.i("OutOfMemError", "ReportDetails:onDestroyCalled");
        // The static pager and adapter would otherwise keep this activity's views after it ends,
        // so both are cleared along with the ad and the dialog.
        if (mViewPager != null) {
            mViewPager.removeAllViews();
            mViewPager.destroyDrawingCache();
            mViewPager = null;
        }
        if (mTabsAdapter != null) {
            mTabsAdapter = null;
        }
        mTabHost = null;
        dfpRequest = null;
        if (reportDetailsAdView != null) {
            reportDetailsAdView.destroy();
        }
        reportDetailsAdView = null;
        if (shareAlert != null) {
            shareAlert.dismiss();
            shareAlert = null;
        }
        adContainerLayout = null;
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri mUri;
        String sortOrder;
        CursorLoader cursorLoader;

        // A category containing "popular" queries BASE/category/<currentCat> ordered by POSITION
        // ascending. Any other category queries BASE/category/<subCatId>/report, highest REMOTE_ID
        // first; for example, subCatId 12 gives BASE/category/12/report. Both branches use the
        // same projection, so onLoadFinished reads the same column indexes either way.
        if (currentCat.contains("popular")) {
            mUri = (HeadlineProvider.BASE_CONTENT_URI.buildUpon().appendPath("category").appendPath(currentCat)).build();
            sortOrder = "POSITION COLLATE LOCALIZED ASC";

            cursorLoader = new CursorLoader(this, mUri, HeadlinesFragment.HeadlineQuery.PROJECTION, null, null, sortOrder);
        } else {
            mUri = (HeadlineProvider.BASE_CONTENT_URI.buildUpon().appendPath("category").appendPath(Integer.toString(subCatId)).appendPath("report")).build();
            sortOrder = "REMOTE_ID COLLATE LOCALIZED DESC";
            cursorLoader = new CursorLoader(this, mUri, HeadlinesFragment.HeadlineQuery.PROJECTION, null, null, sortOrder);
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ArrayList<Report> list = new ArrayList<Report>();
        // An empty cursor gives an empty list and an adapter with no pages.
        if (cursor.moveToFirst()) {
            do {
                Report report = new Report();
                report.catID = cursor.getInt(HeadlinesFragment.HeadlineQuery.COL_HEADLINE_CAT_ID_INDEX);
                report.remoteID = cursor.getInt(HeadlinesFragment.HeadlineQuery.COL_HEADLINE_REMOTE_ID_INDEX);
                report.title = cursor.getString(HeadlinesFragment.HeadlineQuery.COL_HEADLINE_TITLE_INDEX);
                report.details = cursor.getString(HeadlinesFragment.HeadlineQuery.COL_HEADLINE_DETAILS_INDEX);
                report.absoluteURL = cursor.getString(HeadlinesFragment.HeadlineQuery.COL_HEADLINE_ABSOLUTE_URL_INDEX);
                report.smallBitmapURL = cursor.getString(HeadlinesFragment.HeadlineQuery.COL_HEADLINE_THUMB_SMALL_INDEX);
                report.largeBitmapURL = cursor.getString(HeadlinesFragment.HeadlineQuery.COL_HEADLINE_THUMB_LARGE_INDEX);
                report.topBitmapURL = cursor.getString(HeadlinesFragment.HeadlineQuery.COL_HEADLINE_THUMB_TOP_INDEX);
                report.location = cursor.getString(HeadlinesFragment.HeadlineQuery.COL_HEADLINE_LOCATION_INDEX);
                report.titleType = cursor.getString(HeadlinesFragment.HeadlineQuery.COL_HEADLINE_TITLE_TYPE_INDEX);
                report.playURL = cursor.getString(HeadlinesFragment.HeadlineQuery.COL_HEADLINE_PLAY_URL_INDEX);

                list.add(report);
            } while (cursor.moveToNext());
        }
        // The loader owns the cursor and closes it; it delivers the same one again after a rotation.
        // Every finished load replaces the static adapter. onPageSelected, onResume and
        // showShareDlg all read the report list through it.
        mTabsAdapter = new TabsAdapter(getSupportFragmentManager(), list);

        mViewPager.setAdapter(mTabsAdapter);
        // ViewPager clamps the index to the pages available, so a reportPosition past the end
        // lands on the last page.
        mViewPager.setCurrentItem(reportPosition);

        // Because getItemPosition returns POSITION_NONE, this rebuilds every page the pager holds.
        mTabsAdapter.notifyDataSetChanged();

        synchronized (mViewPager) {
            // Only a start at item 0 is tracked here; for any other start index the flag stays
            // set.
            if (trackFirstScreen && list.size() > mViewPager.getCurrentItem()) {
                if (mViewPager.getCurrentItem() == 0) {
                    Utils.trackScreen(this, currentCat + "-" + subCatName + "-" + list.get(mViewPager.getCurrentItem()).absoluteURL);
                    trackFirstScreen = false;
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Creates each page's fragment on demand from reportList, passing the report and position + 1
     * (1 for the first page). The page count is the list size.
     */
    public static class TabsAdapter extends FragmentStatePagerAdapter {

        ArrayList<Report> reportList;

        public TabsAdapter(FragmentManager fm, ArrayList<Report> list) {
            super(fm);
            reportList = list;
        }

        @Override
        public Fragment getItem(int position) {
            return ReportDetailsFragment.newInstance(reportList.get(position), position + 1);
        }

        @Override
        public int getCount() {
            return reportList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Each page title is an empty string.
            return "";
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // force the ViewPager to reload items when the data set is changed
            return PagerAdapter.POSITION_NONE;
        }
    }
}
