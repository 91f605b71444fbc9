/*
 * Contract for list items: a type code, an editable title and a thumbnail URL.
 */
package com.valtelin.geodost.utils;

public interface BaseAdapterItem {
	
	public int getType();
	public String getTitle();
	public String getBitmapUrl();
	public void setTitle(String newTitle);
}
