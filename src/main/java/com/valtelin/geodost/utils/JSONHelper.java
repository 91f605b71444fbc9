/*
 * Turns the feed JSON strings into lists of data objects, with one builder per feed, each walking
 * its array in feed order. A missing remoteID makes getInt throw JSONException, which ends the
 * whole parse, while other missing numbers read as 0. Categories are filtered by section, and
 * reports are stamped with the sub-category they were requested for. Shows are sorted after
 * parsing, and their nested videos are read by the same helper as the videos feed.
 */
package com.valtelin.geodost.utils;

import com.valtelin.geodost.data.Report;
import com.valtelin.geodost.data.Show;
import com.valtelin.geodost.data.Subcategories;
import com.valtelin.geodost.data.Video;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Reads the app server's feeds. Each feed is an object with one array ("categories", "reports",
 * "shows" or "videos") whose items use the field names of the data classes. A missing text field
 * reads as "".
 */
public class JSONHelper {

	/**
	 * Keeps only the categories whose type is the given section, e.g. "headlines".
	 */
	public static ArrayList<Subcategories> buildSubCatList(String json, String type) throws JSONException {
		ArrayList<Subcategories> list = new ArrayList<Subcategories>();
		JSONArray items = new JSONObject(json).getJSONArray("categories");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			// An item without "type" reads as "", so it is skipped for any non-empty section name;
			// a null type argument throws NullPointerException here.
			if (!type.equals(item.optString("type")))
				continue;
			Subcategories cat = new Subcategories();
			// getInt throws on a missing or non-numeric remoteID, unlike the optional fields
			// below.
			cat.remoteID = item.getInt("remoteID");
			cat.name = item.optString("name");
			cat.isDefault = item.optInt("isDefault");
			cat.sort_number = item.optInt("sort_number");
			cat.type = item.optString("type");
			list.add(cat);
		}
		return list;
	}

	/**
	 * Every report gets the sub-category it was requested for.
	 */
	public static ArrayList<Report> buildReportList(String json, int catId) throws JSONException {
		ArrayList<Report> list = new ArrayList<Report>();
		JSONArray items = new JSONObject(json).getJSONArray("reports");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			Report rpt = new Report();
			// The items carry no category of their own, so catID comes from the caller.
			rpt.catID = catId;
			rpt.remoteID = item.getInt("remoteID");
			rpt.title = item.optString("title");
			rpt.details = item.optString("details");
			rpt.absoluteURL = item.optString("absoluteURL");
			rpt.smallBitmapURL = item.optString("smallBitmapURL");
			rpt.largeBitmapURL = item.optString("largeBitmapURL");
			rpt.topBitmapURL = item.optString("topBitmapURL");
			rpt.location = item.optString("location");
			rpt.titleType = item.optString("titleType");
			rpt.playURL = item.optString("playURL");
			rpt.position = item.optInt("position");
			// When the item has no "type", the value a new Report starts with is kept instead of
			// "".
			rpt.type = item.optString("type", rpt.type);
			list.add(rpt);
		}
		return list;
	}

	/**
	 * The shows come in sort_number order: the first one is the show whose videos are stored and shown.
	 */
	public static ArrayList<Show> buildShowList(String json) throws JSONException {
		ArrayList<Show> list = new ArrayList<Show>();
		JSONArray items = new JSONObject(json).getJSONArray("shows");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			Show show = new Show();
			show.remoteID = item.getInt("remoteID");
			show.title = item.optString("title");
			show.about = item.optString("about");
			show.sort_number = item.optInt("sort_number");
			show.logo = item.optString("logo");
			show.wallpaper = item.optString("wallpaper");
			// A show without a "videos" array gets an empty list, because readVideos accepts null.
			show.videoList = readVideos(item.optJSONArray("videos"));
			list.add(show);
		}
		// Collections.sort is stable, so shows with equal sort_number keep their feed order; for
		// example, 3, 1, 3 becomes 1, 3, 3 with the two 3s in feed order.
		Collections.sort(list, new Comparator<Show>() {
			@Override
			public int compare(Show a, Show b) {
				return Integer.compare(a.sort_number, b.sort_number);
			}
		});
		return list;
	}

	public static ArrayList<Video> buildVideoList(String json) throws JSONException {
		return readVideos(new JSONObject(json).getJSONArray("videos"));
	}

	private static ArrayList<Video> readVideos(JSONArray items) throws JSONException {
		ArrayList<Video> list = new ArrayList<Video>();
		// The null check sits in the loop condition, so a null array yields an empty list instead
		// of throwing.
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			Video video = new Video();
			video.remoteID = item.getInt("remoteID");
			video.title = item.optString("title");
			video.date = item.optString("date");
			video.urlCdn = item.optString("urlCdn");
			video.duration = item.optString("duration");
			video.thumbURL = item.optString("thumbURL");
			list.add(video);
		}
		return list;
	}
}
