/*
 * Surface view that streams the videos queued in AppData.playerList through one MediaPlayer,
 * starting at index 0, and registers itself as that player's control, error, prepare, completion
 * and buffering listener. The constructor takes the hosting MediaPlayerStreamer and builds the
 * loading dialog, the player, the surface callback and the on-screen MediaController. Playback
 * starts only once the surface is created, which attaches the display and calls prepareAsync;
 * onPrepared then starts playing, and onCompletion moves to the next queued video or reports the
 * end. Errors, dialog cancellation and a failed data source all go back to the host, and the
 * isClosing flag, set from outside, makes the control methods return defaults instead of touching
 * the player.
 */
package com.valtelin.geodost.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import com.valtelin.geodost.AppData;
import com.valtelin.geodost.data.Video;
import com.valtelin.geodost.ui.MediaPlayerStreamer;

public class CustomPlayerView extends SurfaceView implements MediaController.MediaPlayerControl, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
, MediaPlayer.OnCompletionListener, SurfaceHolder.Callback, MediaPlayer.OnBufferingUpdateListener, DialogInterface.OnCancelListener, PlayerViewIfc{ 
	
	public int mPlayerError = -1; 
	public String videoPath, videoTitle = " ";
	
	public AlertDialog alert = null;
	public boolean isClosing = false, isPrepared = false, isPaused = false;
	public MediaPlayer mPlayer = null;
	public SurfaceHolder holder = null;
	public MediaController mController = null;
	public ProgressDialog progressDialog = null;
	/**
	 * Host activity; the constructor casts the context to it, so the view only initialises inside
	 * a MediaPlayerStreamer.
	 */
	public MediaPlayerStreamer playerParent = null;
	
	public static String STREAMING_ERROR = "Please check your internet connection and try later.";
	public static String STREAMING_TIMEOUT = "Media Player has taken too long.\nPlease check your internet connection.";
	/**
	 * vidPos indexes AppData.playerList and vid is the entry currently loaded.
	 */
	public int vidPos; public Video vid;
	
	public CustomPlayerView(Context context) {
		
		super(context);
		
		// Any failure here, such as a failed cast of the context, is swallowed and leaves the view
		// uninitialised.
		try{
			playerParent = (MediaPlayerStreamer) context;
			vidPos = 0;
			vid = AppData.playerList.get(vidPos);
			initCustomView();
		}catch(Exception e){}
	}
	
	@Override
	public void doInitCustomView(){
		
		videoPath = vid.urlStream;
		videoTitle = vid.title;
		progressDialog = new ProgressDialog(playerParent);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(videoTitle);
		progressDialog.setMessage("Loading ...");
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(this);
		progressDialog.show();
	}
	
	public void initCustomView(){
		
		// The dialog is shown before the player exists, and the tap listener is set before holder
		// is assigned.
		doInitCustomView();
		mPlayer = new MediaPlayer();
    	mPlayer.setOnCompletionListener(this);
    	mPlayer.setOnPreparedListener(this);
    	mPlayer.setOnErrorListener(this);
    	mPlayer.setOnBufferingUpdateListener(this);
    	setOnClickListener( new View.OnClickListener(){
    		@Override
			public void onClick(View v) {
    			// Taps are ignored while the surface is still being created.
    			if (!holder.isCreating())
                    mController.show();
    		}
    	});
    	
    	holder = this.getHolder();
    	holder.addCallback(this);
    	holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.setKeepScreenOn(true);
    	
    	mController = new MediaController(playerParent);
    	mController.setMediaPlayer(this);
    	mController.setAnchorView(this);
    	mController.setEnabled(true);
	}

	/**
	 * The result of the asynchronous prepare arrives in onPrepared or onError; any exception
	 * thrown while setting the source is reported to the host as a finished playback.
	 */
	public void playVideo() {
		
		try{
			mPlayer.setDataSource( videoPath ); 
			mPlayer.prepareAsync();
		} catch (Exception exception){
			playerParent.playbackCompleted();
		}
	}
	
	/* Methods from MediaPlayerControl */
	@Override public boolean canPause() { return true; }
	@Override public boolean canSeekBackward() { return true; }
	@Override public boolean canSeekForward() { return true; }
	/**
	 * Computed from the playback position over the duration: position 30000 ms of 120000 ms gives
	 * 25. A zero duration returns 0 instead of dividing by zero.
	 */
	@Override public int getBufferPercentage() {
		
		int prcnt = 0;
		if(!isClosing){
			int total = mPlayer.getDuration();
			if( total != 0 ){
				int curr = mPlayer.getCurrentPosition();
				prcnt = ( curr * 100 ) / total;	
			}
		}
		return prcnt;
	}
	@Override public int getCurrentPosition() { if(isClosing) return 0; else return mPlayer.getCurrentPosition(); }
	@Override public int getDuration() { if(isClosing) return 0; else return mPlayer.getDuration(); }
	@Override public boolean isPlaying() { if(isClosing) return false; else return mPlayer.isPlaying(); }
	@Override public void pause() { if(!isClosing){ isPaused = true; mPlayer.pause(); } }
	@Override public void seekTo( int pos ) { if(!isClosing) mPlayer.seekTo( pos ); }
	@Override public void start() { if(!isClosing) mPlayer.start(); }
	@Override public int getAudioSessionId() { return mPlayer.getAudioSessionId(); }
	
	/* Methods from OnErrorListener */
	@Override
	public boolean onError( MediaPlayer mp, int what, int extra ) {
		// Returning true tells MediaPlayer the error is handled, so the completion listener is not
		// called afterwards.
		playerParent.playbackCompletedWithErr( STREAMING_ERROR + "\nError Code: " + what + "\nMedia Error Code:" + extra);
		return true;
	}
	
	/* Methods from OnPreparedListener */
	@Override
	public void onPrepared( MediaPlayer mp ) {
		// A prepare that finishes after closing has begun is ignored.
		if( ( isClosing == false ) && (mPlayer != null) ) {
			isPrepared = true;
			progressDialog.dismiss();
			mPlayer.start();
			mController.show();
		}
	}
	
	/* Methods Sync with BufferingUpdateListener and OnCancelListener */
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		
		// While the dialog is up it follows the buffer percentage and closes at 100; once it is
		// gone, a stalled player that the user did not pause gets a new indeterminate Buffering
		// dialog whose cancel also reaches onCancel. isPaused is cleared once playback resumes
		// after a pause, and exceptions are swallowed.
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
	
	/* Methods for OnCompletionListener */

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Advances the queue: with 3 entries, finishing index 1 plays index 2, and finishing index
		// 2 reports completion. reset returns the player to idle so a new data source can be set,
		// and the display is reattached before the next prepare.
		vidPos++;
		
		if( (AppData.playerList.size()-1) >= vidPos ){
			mPlayer.reset();
			mPlayer.setDisplay(holder);
			vid = AppData.playerList.get(vidPos);
			doInitCustomView();
			playVideo();
		}else{
			playerParent.playbackCompleted();
		}
	}
	
	/* Methods from SurfaceHolder.Callback */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The first video starts here, once there is a surface to draw on.
		mPlayer.setDisplay( holder );
		playVideo();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the loading or buffering dialog ends playback through the host.
		playerParent.playbackCompleted();
	}
}
