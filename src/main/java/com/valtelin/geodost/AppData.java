/*
 * Static fields that hold state shared across the app's activities and services: loaded typefaces,
 * screen and image dimensions, cached video and category lists, ad settings, user identity and
 * navigation flags. AppWindow fills the category map and typefaces at startup, and clears the
 * lists and identity fields in its onDestroy.
 */
package com.valtelin.geodost;

import android.graphics.Typeface;

import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.valtelin.geodost.data.Subcategories;
import com.valtelin.geodost.data.Video;
import com.valtelin.geodost.utils.ImageLoader;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class AppData{
	public static Typeface monotype_typeface;
	public static Typeface AGC_typeface;
	public static Typeface universalLT_typeface;

	public static int deviceScreenHeight;
	public static int deviceScreenWidth;
	
	/**
	 * This is the four-letter string "null", not a null reference, so a null check never matches
	 * the starting value.
	 */
	public static String foregroundActivity = "null";
	
	/**
	 * Stays null until AppWindow.onCreate assigns it. LinkedHashMap keeps the categories in the
	 * order they were put.
	 */
	public static LinkedHashMap<String, Boolean> categoriesForUrl;
	/**
	 * Hashtable throws NullPointerException on a null key or value, so callers must not store
	 * nulls here.
	 */
	public static Hashtable<String, String> dfpCustomVars = new Hashtable<String, String>();
	
	public static ArrayList<Video> playerList = new ArrayList<Video>();
	public static ArrayList<String> invalidDevIds = new ArrayList<String>();
	
	public static String deviceID = "";
	
	public static AdSize adSize = null;
	public static String adSizeName = null;
	public static AdView mediationAd = null;
	
	public static String userid =""; 
	public static String username ="";
	
	public static boolean isAppStarting = true;
	public static boolean isAppRestarting = false;
	
	public static boolean isBulletinFirstAccess = true;
	public static boolean isShowFirstAccess = true;
	public static boolean isClosed=false;
	
	public static Boolean isXlarge = false;
	/*
	 * DIMENSIONS
	 */
	public static float density = 0;
	/**
	 * Each dimension field starts at -1 and keeps that value until it is assigned elsewhere.
	 */
	public static int dimTopReportWidth = -1;
	public static int dimTopReportHeight = -1;
	public static int dimReportDetailsWidth = -1;
	public static int dimReportDetailsHeight = -1;
	public static int dimBulletinThumbWidth = -1;
	public static int dimBulletinThumbHeight = -1;
	public static int dimTabletBulletinThumbWidth = -1;
	public static int dimTabletBulletinThumbHeight= -1;
	
	public static int dimFileSelectionWidth = -1;
	public static int dimFileSelectionHeight = -1;
	
	public static int small_placeholder = R.drawable.ic_placeholder_small;
	public static int large_placeholder = R.drawable.ic_placeholder_large;
	
	/*
	 * IMAGE LOADER
	 */
	public static ImageLoader imageLoaderVolley = null;
	
	/**
	 * Seven string resource IDs, in the order headlines, shows, videos, popular, upload, about,
	 * settings. categoriesForUrl holds only the first six of these as keys.
	 */
	public static int[] icon = new int[]{R.string.icon_headlines, R.string.icon_shows, R.string.icon_videos, R.string.icon_popular, R.string.icon_upload, R.string.icon_about, R.string.icon_settings};
	
	public static ArrayList<Video> videoList = new ArrayList<Video>();
	public static ArrayList<Video> showVideoList = new ArrayList<Video>();
	
	public static Hashtable<String, ArrayList<Subcategories>> CategoryList = new Hashtable<String, ArrayList<Subcategories>>();

	public static String currentCat ="";
	public static int currentCatPos =0;
	
	public static boolean isClicked = false;
	
}
