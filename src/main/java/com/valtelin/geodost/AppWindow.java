/*
 * Shows a splash screen while it prepares global state in AppData, then hands over to the
 * Headlines activity and finishes itself. onCreate builds the category map, loads three typefaces
 * and computes image dimensions, then schedules the hand-over for two seconds later. The leaveApp
 * field links the lifecycle methods: onStop sets it so the delayed task does nothing, and onResume
 * then starts Headlines directly.
 */
package com.valtelin.geodost;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;

import com.google.analytics.tracking.android.GAServiceManager;
import com.valtelin.geodost.ui.Headlines;
import com.valtelin.geodost.utils.Utils;

import java.util.LinkedHashMap;

public class AppWindow extends Activity {

	boolean leaveApp = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splashscreen_layout);
		
		// Google Analytics sends its queued hits every 10 seconds.
		GAServiceManager.getInstance().setLocalDispatchPeriod(10);

		AppData.isAppStarting = true;

	    AppData.categoriesForUrl = new LinkedHashMap<String, Boolean>(){{
	    	
			// Puts six keys, all true, in menu order. The anonymous subclass's instance
			// initializer fills the map as it is built.
			put("headlines", true);put("tvshows", true);put("videos", true);put("popular", true);put("upload", true);put("about", true);

		}};

		AppData.monotype_typeface = Typeface.createFromAsset(this.getAssets(), "MTCORSVA.ttf");
		AppData.AGC_typeface = Typeface.createFromAsset(this.getAssets(), "ITC Avant Garde CE Gothic Book.ttf");
		AppData.universalLT_typeface = Typeface.createFromAsset(this.getAssets(), "Univers LT 47 Condensed Light.ttf");
		
		Utils.loadSetAppGfxDims(this);
		
		// Show the splash screen for a while, then open the headlines unless the user has left
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() 
			{ 
				if(!leaveApp){
					Intent i = new Intent(AppWindow.this, Headlines.class);
					startActivity(i);
					finish();
				}
			}
		}, 2000);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onStop() {
		leaveApp=true;
		
		super.onStop();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Back after onStop: the delayed hand-over was skipped, so Headlines opens now.
		if(leaveApp){
			startActivity(new Intent(AppWindow.this, Headlines.class));
			finish();
		}
	}
	
	@Override
	public void onDestroy(){
		// Also runs after the normal hand-over, because finish() destroys the splash, so these
		// shared lists are emptied at that point too.
		AppData.showVideoList.clear();
		AppData.videoList.clear();
		AppData.playerList.clear();
		AppData.invalidDevIds.clear();
		
		AppData.deviceID = "";
		
		AppData.userid = "";
		AppData.username = "";
		
		super.onDestroy();
	}

}
