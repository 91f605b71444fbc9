/*
 * Constants for the feed and shortener addresses, plus one flag shared between the upload screen
 * and its worker. The popular feed address is a format template that takes six integers in the
 * order of its query parameters. The flag is volatile, so a value written on one thread is seen by
 * the upload loop on another without a lock.
 */
package com.valtelin.geodost.utils;

/**
 * Addresses of the app server's feeds and the upload's stop flag.
 */
public class Settings {
	public static final String URL_CAT_JSON = "http://app.example/api/mobile/categories/";
	public static final String URL_HEADLINES_JSON = "http://app.example/api/mobile/headlines/";
	// thumb w/h, top report w/h, details w/h, as in the headlines query
	public static final String URL_POPULAR_JSON = "http://app.example/api/mobile/popular/?hw=%d&hh=%d&htrw=%d&htrh=%d&hrdw=%d&hrdh=%d";
	public static final String URL_SHOWS_JSON = "http://app.example/api/mobile/shows/";
	public static final String URL_VIDEOS_JSON = "http://app.example/api/mobile/videos/";
	public static final String URL_SHORTEN = "http://app.example/api/mobile/shorten/";

	// Set by "Cancel Upload"; the upload loop stops before its next file.
	public static volatile boolean forceStopUpload = false;
}
