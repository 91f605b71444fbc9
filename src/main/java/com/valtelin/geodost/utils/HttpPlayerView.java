/*
 * Variant of CustomPlayerView whose loading dialog uses the default progress style instead of a
 * horizontal bar; the rest of the player, including queue handling and buffering dialogs, behaves
 * as in the parent.
 */
package com.valtelin.geodost.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;

public class HttpPlayerView extends CustomPlayerView {

	public HttpPlayerView(Context context) {
		super(context);
	}
	
	/**
	 * Repeats the parent's buffering logic step for step, so both dialogs close at 100 percent.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		
		try{
			if( isClosing == false ) {
				if( progressDialog.isShowing() ){
					if( percent == 100 && mPlayer != null) { progressDialog.dismiss(); }
					else progressDialog.setProgress(percent);
				} else if( ( mp.isPlaying() == false ) && ( isPaused == false ) ){
					progressDialog = ProgressDialog.show(playerParent, "", "  Buffering ...", true, true, this);
					progressDialog.setProgress(percent);
				}else if(isPaused == true && mp.isPlaying() == true) isPaused = false;
			}
		}catch(Exception e){}
	}
	
	@Override
	// Same as the parent but without the horizontal progress style
	public void doInitCustomView(){
		
		videoPath = vid.urlStream;
		videoTitle = vid.title;
		progressDialog = new ProgressDialog(playerParent);
		progressDialog.setTitle(videoTitle);
		progressDialog.setMessage("Loading ...");
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(this);
		progressDialog.show();
	}

	/* Methods from MediaPlayerControl */
	@Override public boolean canPause() { return true; }
	@Override public boolean canSeekBackward() { return true; }
	@Override public boolean canSeekForward() { return true; }
}
