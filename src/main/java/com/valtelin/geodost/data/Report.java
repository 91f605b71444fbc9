/*
 * Holds one news report as a serializable list item, with title, details, small, large and top
 * image URLs, location and a play URL. getType returns 1.
 */
package com.valtelin.geodost.data;

import com.valtelin.geodost.utils.BaseAdapterItem;
import com.valtelin.geodost.utils.Utils;

public class Report implements BaseAdapterItem, java.io.Serializable {
	public int catID = -1;
	public int remoteID = 0;
	
	public String title = null;
	public String details = null;
	
	public String absoluteURL = null;
	public String smallBitmapURL = null;
	public String largeBitmapURL = null;
	public String topBitmapURL = null; //I.E. FOR TOP VIEW
	public String location = null;
	public String titleType = null;
	public String playURL = null;
	
	public int position = 0;
	
	public String type = "headlines";

	/**
	 * True when Utils.isStringEmpty reports smallBitmapURL as non-empty. getBitmapUrl returns the
	 * same URL.
	 */
	public boolean hasThumbnail()
	{
		return !Utils.isStringEmpty(smallBitmapURL);
	}

	@Override
	public String getBitmapUrl() {
		return smallBitmapURL;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public void setTitle(String aTitle) {
		title = aTitle;
	}
}
