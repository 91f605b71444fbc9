/*
 * Shows the about screen inside the drawer layout: it records a screen view, sets the title
 * typeface, fills in the disclaimer and the credit line, and shows the installed version name read
 * from the package manager. Leaving the screen takes two back presses within Headlines.TIME_OUT
 * milliseconds, and the second press clears the shared bitmap cache first. The remaining lifecycle
 * overrides only pass through to the superclass.
 */
package com.valtelin.geodost.ui;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.widget.TextView;
import android.widget.Toast;

import com.valtelin.geodost.AppData;
import com.valtelin.geodost.R;
import com.valtelin.geodost.utils.BitmapCache;
import com.valtelin.geodost.utils.Drawer;
import com.valtelin.geodost.utils.Utils;

public class About extends Drawer {
	AsyncTask<Void, Void, String> downloadTask;
	static int count;
	public boolean confirmExit = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
 		Utils.trackScreen(About.this,"About");
 		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		prepareDrawerLayout(this);
		
		PackageManager manager = this.getApplicationContext().getPackageManager();
		TextView bar=(TextView)findViewById(R.id.titleBar);
		bar.setTypeface(AppData.monotype_typeface);
		
		TextView dis_text=(TextView)findViewById(R.id.disclaimer);
		dis_text.setText(getString(R.string.disclaimer_msg));
		
		TextView ver_text=(TextView)findViewById(R.id.versionTitle);
		ver_text.setText("Design and Developed by Northwind Studio");
		try {
		    TextView ver_num_text=(TextView)findViewById(R.id.versionText);
		    // The label reads "v" followed by versionName, e.g. "v2.1"; if the package lookup
		    // fails, the exception is swallowed and the label keeps its layout text.
		    ver_num_text.setText(String.format("v%s",manager.getPackageInfo(this.getApplicationContext().getPackageName(), 0).versionName));
		} catch (PackageManager.NameNotFoundException e) {
		}

	}

	
	@Override
	public void onBackPressed() {
		// The first press only arms the flag and shows a toast; a second press before the delayed
		// reset (TIME_OUT, 4000 ms) clears the cache and leaves.
		if (confirmExit) {
			BitmapCache.getInstance(getSupportFragmentManager()).clearCache();
			super.onBackPressed();
		} else {
			confirmExit = true;
			Toast.makeText(this, "Press back again to exit",
					Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					confirmExit = false;
				}
			}, Headlines.TIME_OUT);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything shows an empty options menu.
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}
	@Override
	public void onPause() {
		super.onPause();

	}
	@Override
	public void onStop() {
		super.onStop();
	}

}
