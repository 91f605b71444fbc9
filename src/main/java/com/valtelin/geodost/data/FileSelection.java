/*
 * Holds a selected local file as a list item: its thumbnail, name, path and a photo or video
 * marker. getType returns 4.
 */
package com.valtelin.geodost.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.valtelin.geodost.utils.BaseAdapterItem;

public class FileSelection implements BaseAdapterItem {
	
	public Bitmap thumbnail;
	
	public String fileName;
	public String filePath;
	
	public String fileType; //IDICATES WHETHER THE FILE IS VIDEO OR PHOTO
	
	public Context parent = null; 
	public Intent data = null;
	
	public FileSelection(Context aparent)
	{
		parent=aparent;
	}
	
	public Bitmap getBitmap(Context aParent) {
		return thumbnail;
	}

	@Override
	public String getBitmapUrl() {
		return null;
	}

	@Override
	public String getTitle() {
		return fileName;
	}

	@Override
	public int getType() {
		return 4;
	}

	public void setBitmap(Context aParent, Bitmap aBitmap) {
		thumbnail = aBitmap;
	}

	@Override
	public void setTitle(String aTitle) {
		// Writes filePath, not fileName, so getTitle does not return the value passed here.
		filePath=aTitle;
	}
	
	public boolean isImage()
	{
		// fileType must be set before this is called. "Photo" in any letter case counts as an
		// image.
		return fileType.equalsIgnoreCase("Photo");
	}
}
