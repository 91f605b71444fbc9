/*
 * Plain holder for one sub-category's feed fields, plus two client-side flags: whether its tab is
 * selected and whether its reports are still to be fetched.
 */
package com.valtelin.geodost.data;

/**
 * One tab of a section (a sub-category), as the category feed gives it.
 */
public class Subcategories {
	public int remoteID = 0;
	public String name = "";
	public int isDefault = 0;
	public int sort_number = 0;
	public String type = "";

	public boolean isSelected = false;
	// Cleared once the reports of this sub-category have been downloaded.
	public boolean isFirstAccess = true;
}
