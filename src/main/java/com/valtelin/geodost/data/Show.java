/*
 * Holds one show as a list item, with its description, logo, wallpaper image, sort number and its
 * own list of videos. getType returns 2.
 */
package com.valtelin.geodost.data;

import com.valtelin.geodost.utils.BaseAdapterItem;
import com.valtelin.geodost.utils.Utils;

import java.util.ArrayList;

public class Show implements BaseAdapterItem {

	public int remoteID = 0;
	
	public String about = null;
	public String title = null;
	
	public int sort_number = 0;
	
	public String logo = null;
	public String wallpaper = null;
	
	/**
	 * Starts as an empty list rather than null.
	 */
	public ArrayList<Video> videoList = new ArrayList<Video>(); 
	
	public boolean hasThumbnail()
	{
		return !Utils.isStringEmpty(wallpaper);
	}
	
	@Override
	public String getBitmapUrl() {
		return wallpaper;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public void setTitle(String aTitle) {
		title=aTitle;
	}
}
