/*
 * Holds one push notification. GCMIntentService fills in only its title.
 */
package com.valtelin.geodost.data;

public class AppNotifications {
	public int catID = -1;
	public int remoteID;
	
	public String title = null;
	
	public String catName = "";
	public String type = "";
	public String group = "";
}
