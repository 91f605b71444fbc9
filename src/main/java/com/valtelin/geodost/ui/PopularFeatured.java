/*
 * Shows one category's headline list inside the drawer layout that Drawer prepares, with two
 * banner ads placed above and within it. onCreate reads the category from the launching intent,
 * adds a one-entry placeholder to AppData.CategoryList when that key is absent, and puts a
 * HeadlinesFragment into content_frame. onResume creates the shared ad request and both AdViews if
 * they are missing, then loadAd attaches the views to their containers and requests ads. onDestroy
 * destroys the ads and clears the static request and pager, so the next instance builds fresh
 * ones.
 */
package com.valtelin.geodost.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.ads.doubleclick.DfpExtras;
import com.valtelin.geodost.AppData;
import com.valtelin.geodost.R;
import com.valtelin.geodost.data.Subcategories;
import com.valtelin.geodost.utils.Drawer;
import com.valtelin.geodost.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class PopularFeatured extends Drawer {
    String catName;
    /**
     * Static, so other classes reach the pager through the class; it is set in onCreate and
     * cleared in onDestroy.
     */
    public static ViewPager mViewPager;
    AsyncTask<Void, Void, String> downloadTask;
    TabHost mTabHost;
    static int count;

    public LinearLayout adsMiddleContainer;
    public LinearLayout adsTopContainer;

    public AdView reportAdView_fst = null;
    public AdView reportAdView_sec = null;
    /**
     * Static, so every instance of this screen shares one request; onResume recreates it after
     * onDestroy has cleared it.
     */
    private static AdRequest dfpRequest;
    private String currentCat;
    /**
     * True only during the timeout window after a first back press.
     */
    private boolean confirmExit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("jdoe", "create called");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popular_featured_layout);
        prepareDrawerLayout(PopularFeatured.this);

        adsMiddleContainer = (LinearLayout) findViewById(R.id.adsMiddleContainer);
        adsTopContainer = (LinearLayout) findViewById(R.id.adsTopContainer);
        // Both containers reserve the banner height before any ad arrives.
        adsMiddleContainer.setMinimumHeight(Utils.getadSize().getHeight());
        adsTopContainer.setMinimumHeight(Utils.getadSize().getHeight());
        Intent intent = getIntent();
        // Without a "currentCategory" extra, the screen falls back to the "popular" category at
        // position 3.
        if (intent.getExtras() != null && intent.getExtras().containsKey("currentCategory")) {
            currentCat = intent.getExtras().getString("currentCategory");
        } else {
            currentCat = "popular";
            AppData.currentCatPos = 3;
        }

        // For any category without "popular", catName stays null, and that null is what onResume
        // passes to trackScreen.
        if (currentCat.contains("popular"))
            catName = "Popular News";
        // The placeholder is a one-item list whose single Subcategories has type set to the
        // category key, so later lookups by currentCat find an entry.
        if (!AppData.CategoryList.containsKey(currentCat)) {
            Subcategories cat = new Subcategories();
            cat.type = currentCat;
            ArrayList<Subcategories> list = new ArrayList<Subcategories>();
            list.add(cat);
            AppData.CategoryList.put(currentCat, list);
        }

        mViewPager = (ViewPager) findViewById(R.id.pager);

        // Instantiate a FragmentManager instance
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Begin a new FragmentTransation
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Add the Fragment in FragmentTransaction
        HeadlinesFragment frag = HeadlinesFragment.newInstance(0, 0, currentCat);
        fragmentTransaction.replace(R.id.content_frame, frag);

        // Commit the Transation
        fragmentTransaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static request and pager would otherwise outlive this activity. The AdViews were
        // built with this activity as their context, so they are destroyed here and rebuilt in the
        // next onResume.
        dfpRequest = null;
        mViewPager = null;
        if (reportAdView_fst != null) {
            reportAdView_fst.destroy();
            reportAdView_fst = null;
        }
        if (reportAdView_sec != null) {
            reportAdView_sec.destroy();
            reportAdView_sec = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.trackScreen(this, catName);
        // Each step runs only when its value is missing, so resuming reuses the existing request
        // and views. The ad unit path ends with the size name from Utils.
        if (dfpRequest == null) {
            dfpRequest = new AdRequest();
        }
        if (reportAdView_fst == null) {
            reportAdView_fst = new AdView(this, Utils.getadSize(), String.format("/YOUR_DFP_NETWORK_ID/android_geodost_trending_top_%s", Utils.getadSizeName()));
        }
        if (reportAdView_sec == null) {
            reportAdView_sec = new AdView(this, Utils.getadSize(), String.format("/YOUR_DFP_NETWORK_ID/android_geodost_trending_middle_%s", Utils.getadSizeName()));
        }
        // loadAd dereferences dfpRequest and both ad views, so it must run after the creation
        // steps above.
        loadAd();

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
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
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
        super.onStop();
    }

    /**
     * Adds an ad view only to an empty container, so repeated resumes never add a duplicate.
     * Because a view can have only one parent, an ad view still inside another LinearLayout is
     * detached first. The extras are rebuilt on every call, so cat_name reflects
     * AppData.currentCat at load time, and both ads then load with the same request.
     */
    private void loadAd() {

        if (adsTopContainer != null && adsTopContainer.getChildCount() == 0) {
            adsTopContainer.setMinimumHeight(Utils.getadSize().getHeight());
            LinearLayout parent = (LinearLayout) reportAdView_fst.getParent();
            if (parent != null) {
                // This clears every child of the old parent, not only the ad view.
                parent.removeAllViews();
            }
            adsTopContainer.addView(reportAdView_fst);
        }
        if (adsMiddleContainer != null && adsMiddleContainer.getChildCount() == 0) {
            adsMiddleContainer.setMinimumHeight(Utils.getadSize().getHeight());
            LinearLayout parent = (LinearLayout) reportAdView_sec.getParent();

            if (parent != null) {
                parent.removeAllViews();
            }
            adsMiddleContainer.addView(reportAdView_sec);
        }
        DfpExtras extras = new DfpExtras();
        if (AppData.currentCat != null) {
            // Locale.US keeps the lowercasing independent of the device language; "INDIA" becomes
            // "india" even where Turkish rules would give a dotless i.
            extras.addExtra("cat_name", AppData.currentCat.toLowerCase(Locale.US));
        }
        Utils.addDFPCustomVars(extras);
        dfpRequest.setNetworkExtras(extras);
        reportAdView_fst.loadAd(dfpRequest);
        reportAdView_sec.loadAd(dfpRequest);

    }

    @Override
    public void onBackPressed() {
        // A second back press within Headlines.TIME_OUT ms closes the screen. The handler then clears
        // the flag, so a later press only shows the toast again.
        if (confirmExit) {
            finish();
            super.onBackPressed();
        } else {
            confirmExit = true;
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();

            // The Handler is created on the main thread, so the reset runs there too and needs no
            // locking against onBackPressed.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    confirmExit = false;
                }
            }, Headlines.TIME_OUT);

        }
    }
}
