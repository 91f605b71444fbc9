/*
 * Holds one video as a list item: title, date, duration, thumbnail, CDN URL and stream URL.
 * getType returns 3.
 */
package com.valtelin.geodost.data;

import com.valtelin.geodost.utils.BaseAdapterItem;
import com.valtelin.geodost.utils.Utils;

public class Video implements BaseAdapterItem{

	public int remoteID = 0;
	
	public String title = null;
	public String date = null;
	public String urlCdn = null;
	
	public String duration = null;
	
	public String thumbURL = null;
	public String urlStream = null;
	
	/**
	 * Both this check and getBitmapUrl depend on thumbURL.
	 */
	public boolean hasThumbnail()
	{
		return !Utils.isStringEmpty(thumbURL);
	}

	@Override
	public String getBitmapUrl() {
		return thumbURL;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public int getType() {
		return 3;
	}

	@Override
	public void setTitle(String aTitle) {
		title=aTitle;
	}
}
