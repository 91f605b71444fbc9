/*
 * A Volley ImageLoader built over a new request queue on the application context and over the
 * process-wide BitmapCache. The context passed in must be a FragmentActivity, because the
 * constructor casts it to get the fragment manager that getInstance takes.
 */
package com.valtelin.geodost.utils;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.android.volley.toolbox.Volley;

/**
 * Volley image loader over the shared BitmapCache. The placeholder is shown by each
 * NetworkImageView itself, through its default and error images.
 */
public class ImageLoader extends com.android.volley.toolbox.ImageLoader {

	public ImageLoader(Context context, int placeholderRes) {
		super(Volley.newRequestQueue(context.getApplicationContext()),
				BitmapCache.getInstance(((FragmentActivity) context).getSupportFragmentManager()));
	}
}
