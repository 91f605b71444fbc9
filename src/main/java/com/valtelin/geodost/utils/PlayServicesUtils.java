/*
 * Checks only whether the Google Play services package is installed, by asking the package manager
 * for it and treating NameNotFoundException as absent; its version and enabled state are not
 * examined.
 */
package com.valtelin.geodost.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

public class PlayServicesUtils {
	/**
	 * True when Google Play services are installed on the device.
	 */
	public static boolean checkGooglePlayServices(Activity activity) {
		try {
			activity.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
