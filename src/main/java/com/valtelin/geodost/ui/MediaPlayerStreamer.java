/*
 * Plays the first stream in AppData.playerList through an HttpPlayerView, with an ad banner pinned
 * at the top, both placed in a RelativeLayout built in code. A screen-dim wake lock is held from
 * onStart to onStop. Ending playback marks the player view as closing and finishes, and onDestroy
 * stops and releases the media player on a new thread. An empty stream URL or any setup error
 * shows a toast and finishes.
 */
package com.valtelin.geodost.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.valtelin.geodost.AppData;
import com.valtelin.geodost.utils.CustomPlayerView;
import com.valtelin.geodost.utils.HttpPlayerView;
import com.valtelin.geodost.utils.Utils;

public class MediaPlayerStreamer extends Activity	{	
	    
		AlertDialog alert = null;
		public PowerManager.WakeLock wakeLock = null;
		public CustomPlayerView customPView = null;

		/**
		 * Runs off the UI thread from onDestroy; stop comes before release, and both references
		 * are nulled afterwards.
		 */
		public Runnable releaseMediaPlayer = new Runnable() {
	    	  public void run() {

	    		  customPView.mPlayer.stop();
	    		  customPView.mPlayer.release();
	    		  customPView.mPlayer = null;
	    		  customPView = null;
	    	  }
	    };
	    	 	  
		@Override
		public void onCreate(Bundle icicle) {
			super.onCreate(icicle);
				
			try {
				//check the stream is playing
				if (Utils.isStringEmpty(AppData.playerList.get(0).urlStream)){
				  throw  new Exception();
				}else{		
					customPView = new HttpPlayerView(this);
				}
				
			
				// "small" and "medium" pick their own ad unit, and any other size name gets the
				// large one; the banner is stored in the app-wide AppData.mediationAd.
				String adSize = Utils.getadSizeName();				
	
	            if(adSize.equals("small")){
			  		AppData.mediationAd = new AdView(this, Utils.getadSize(), "YOUR_AD_UNIT_ID_SMALL");
			    } else {
			   	  	if(adSize.equals("medium")){
			  			AppData.mediationAd = new AdView(this, Utils.getadSize(), "YOUR_AD_UNIT_ID_MEDIUM");
			   	  	}else{
            		   AppData.mediationAd = new AdView(this, Utils.getadSize(), "YOUR_AD_UNIT_ID_LARGE");
					}
			   	}
        
			    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
							          				RelativeLayout.LayoutParams.WRAP_CONTENT);
			    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			    AppData.mediationAd.setLayoutParams(lp);
			    
				// The player is added first and the ad second, so the ad is drawn above the player
				// at the top.
				customPView.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT));
	
				RelativeLayout layout = new RelativeLayout(this);			
				layout.addView(customPView);
				layout.addView(AppData.mediationAd);
				setContentView(layout);
														 
				AdRequest dfpRequest = new AdRequest();
	
				AppData.mediationAd.loadAd(dfpRequest);
					
			} catch (Exception e) {
				playbackCompletedWithErr("Can not open the file.");
				e.printStackTrace();
				finish();				
			}											
													
		}	
		
		
		
		@Override
		public void onStart(){
						
			//WakeLocks disable the phone from sleep!		
    	//PowerManager.SCREEN_DIM_WAKE_LOCK Ensures that the screen is on (but may be dimmed); the keyboard backlight will be allowed to go off.
			wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "VideoPlayer");
		    wakeLock.acquire();			
			super.onStart();
		}



		@Override
		public void onStop(){
			wakeLock.release();			super.onStop();
		}
		
		
		
		
		@Override
		public void onDestroy(){		
			super.onDestroy();
			// customPView is null when setup failed before it was assigned.
			if (customPView != null){
				 customPView.isClosing = true;		    	                                                                                           
				 Thread thread = new Thread(null,releaseMediaPlayer);
				 thread.start();     				
			}
			
		}
		
				
		 /**
		  * Marks the view as closing and finishes; the player itself is released later in
		  * onDestroy.
		  */
		 public void playbackCompleted()    {             
		        customPView.isClosing = true;
		        finish();
		  }
		 
		 /**
		  * Only shows a long toast; the caller decides whether to finish.
		  */
		 public void playbackCompletedWithErr(String errorNote)    {    
		        Toast toast = Toast.makeText(this, errorNote, Toast.LENGTH_LONG);		        	    			 
		        toast.show();
			}

		/**
		 * Any result from a launched activity ends playback.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode,Intent data) {							
			super.onActivityResult(requestCode, resultCode, data);
			customPView.isClosing = true;
			finish();
		}
				
	    	
}
