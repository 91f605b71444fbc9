/*
 * Builds a screen where a signed-in user picks or captures photos and videos, types a description
 * and posts the files one by one to a remote server, with login and signup forms as the other
 * pages. onCreate adds three pages to a ViewFlipper (upload tab, login, signup) and picks the
 * starting page from the username stored in the "GEODOST" preferences; prepareLayout then wires
 * every button. Chosen media arrive in onActivityResult, are kept in selectedFiles and copied into
 * adapterList for UploadListAdapter by refreshMediaList. Login and signup call postData on a
 * worker thread, which stores the response in fields and posts handleLoginReturn or
 * handleSignupReturn to the UI thread, where loginSignupCommon parses an "id:name" line. Uploads
 * run on uploadThread, report through startProgressDialog and stop between files when
 * Settings.forceStopUpload is set.
 */
package com.valtelin.geodost.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.CursorLoader;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.valtelin.geodost.AppData;
import com.valtelin.geodost.R;
import com.valtelin.geodost.data.FileSelection;
import com.valtelin.geodost.utils.AdvanceListAdapter;
import com.valtelin.geodost.utils.BaseAdapterItem;
import com.valtelin.geodost.utils.BitmapCache;
import com.valtelin.geodost.utils.Drawer;
import com.valtelin.geodost.utils.FileUploader;
import com.valtelin.geodost.utils.Settings;
import com.valtelin.geodost.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Its fields are shared between the UI thread and worker threads: selectedFiles is changed only on
 * the UI thread in the shown code, while response and streamReader are written by postData on a
 * worker thread and read afterwards by the callbacks it posts.
 */
public class Upload extends Drawer {
	
	/**
	 * Hosts the three pages at the indices held by the position fields below.
	 */
	private ViewFlipper flipper = null;			
	private Animation animleftin = null;
	/**
	 * Written by postData and read by handleLoginReturn or handleSignupReturn; it holds only the
	 * latest request's response.
	 */
	private HttpResponse response = null;	
	private Animation animleftout = null;
	private Animation animrightin = null;
	private Animation animrightout = null;		
	/**
	 * These indices are used both when the pages are added in onCreate and when switching pages,
	 * so they must stay 0, 1, 2 in addView order.
	 */
	private int flipperTabViewPosition = 0;
	private int flipperLoginViewPosition = 1;
	private int flipperSignupViewPosition = 2;
	/**
	 * Reader over the latest response body; each readLine consumes a line, so loginSignupCommon
	 * and the signup error branch each see only the first line.
	 */
	private BufferedReader streamReader = null;
	/**
	 * camDlg and pickDlg hold the chooser dialogs so their buttons can dismiss them; pickDlg is
	 * also reused by showItemRemovalDlg. progressDlg is the upload progress dialog and is null
	 * while none is shown.
	 */
	public AlertDialog camDlg,pickDlg,progressDlg;
	private UploadListAdapter fileListAdapter;
	/**
	 * Spinner shown while a login or signup request is pending.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Holds the latest note dialog; its OK button dismisses whatever this field holds when
	 * pressed.
	 */
	private AlertDialog alert;
	/**
	 * Created together with progressText when startProgressDialog is called with a negative
	 * progress, and only updated on later calls.
	 */
	private ProgressBar progressBar = null;
	public TextView progressText = null;
	/**
	 * The list actually uploaded; addFileSelection keeps file names unique in it.
	 */
	private ArrayList<FileSelection> selectedFiles = new ArrayList<FileSelection>();
	/**
	 * Backing list of the adapter, rebuilt from selectedFiles by refreshMediaList.
	 */
	private ArrayList<BaseAdapterItem> adapterList = new ArrayList<BaseAdapterItem>();	
	/**
	 * True for Headlines.TIME_OUT milliseconds after the first back press.
	 */
	private boolean confirmExit = false;
	/**
	 * Address typed for the latest login or signup; saved with Utils.updateUserEmailPref after a
	 * successful login.
	 */
	private String email = "";
	public Thread uploadThread = null;
	/**
	 * Id given to showDialog and matched in onCreateDialog.
	 */
	private final int DLG_UPLOAD_DONE = 1; 
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_layout);
        // Gives the superclass's drawer setup this activity before the page views are added.
        prepareDrawerLayout(Upload.this);
        flipper = (ViewFlipper) findViewById(R.id.flipper);
        flipper.setFlipInterval(3000);
        // addView with an index inserts, so the pages must be added in order 0, 1, 2; adding
        // signup at index 2 first would fail because that index would be past the end.
        flipper.addView(View.inflate(getApplicationContext(), R.layout.tab_upload_layout, null), flipperTabViewPosition, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        flipper.addView(View.inflate(getApplicationContext(), R.layout.upload_login_layout, null), flipperLoginViewPosition, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        flipper.addView(View.inflate(getApplicationContext(), R.layout.upload_signup_layout, null), flipperSignupViewPosition, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // Only the login and signup pages get the typeface; the null checks let a layout without a
        // title view pass through.
        TextView title = (TextView)flipper.getChildAt(flipperLoginViewPosition).findViewById(R.id.title);
        if(title != null)
                title.setTypeface(AppData.monotype_typeface);
        TextView title1 = (TextView)flipper.getChildAt(flipperSignupViewPosition).findViewById(R.id.title);
        if(title1 != null)
                title1.setTypeface(AppData.monotype_typeface);
        // Besides deciding the page, isUserLoggedIn reloads AppData.username and AppData.userid
        // from preferences, which prepareLayout later writes into text_username.
        if(isUserLoggedIn()){
        	Utils.trackScreen(Upload.this, "Upload");
        	flipper.setDisplayedChild(flipperTabViewPosition);
        }
        else{
        	Utils.trackScreen(Upload.this, "Signin");
        	flipper.setDisplayedChild(flipperLoginViewPosition);
        }
        prepareAnimations();
        prepareLayout();
    }
	
	/**
	 * Saves the in-memory user so the next isUserLoggedIn restores it; after logout both are empty
	 * strings, so the next start shows the login page. commit writes synchronously before the
	 * activity stops.
	 */
	@Override
    public void onStop(){	
		SharedPreferences prefs = getSharedPreferences("GEODOST", MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString("USERID", AppData.userid);
		editor.putString("USERNAME", AppData.username);	
		editor.commit();
    	// Closes any upload or login dialog so none stays open after the activity stops.
    	dismissProgressDialog();
    	super.onStop();
    }
	
	/**
	 * The "left" pair slides the new page in from the right edge (+1 parent width to 0) while the
	 * old page leaves to the left (0 to -1); the "right" pair mirrors this for going back. Each
	 * lasts one second with an overshoot.
	 */
	private void prepareAnimations(){
		animleftin = new TranslateAnimation(
 			   Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
 			    0.0f,Animation.RELATIVE_TO_PARENT,  0.0f,Animation.RELATIVE_TO_PARENT,  0.0f
 			);
 		animleftout = new TranslateAnimation(
 	 			  Animation.RELATIVE_TO_PARENT, +0.0f, Animation.RELATIVE_TO_PARENT,
 	 			 -1.0f,Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
 	 			);
 		animrightin = new TranslateAnimation(
 			   Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
 			    0.0f,Animation.RELATIVE_TO_PARENT,  0.0f,Animation.RELATIVE_TO_PARENT,  0.0f
 			);
 		animrightout = new TranslateAnimation(
 	 			  Animation.RELATIVE_TO_PARENT, +0.0f, Animation.RELATIVE_TO_PARENT,
 	 			+1.0f,Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
 	 			);	
 		animleftin.setDuration(1000);	
 		animleftin.setInterpolator(new OvershootInterpolator());
 		animleftout.setDuration(1000);	
 		animleftout.setInterpolator(new OvershootInterpolator());
 		animrightin.setDuration(1000);	
 		animrightin.setInterpolator(new OvershootInterpolator());
 		animrightout.setDuration(1000);	
 		animrightout.setInterpolator(new OvershootInterpolator());
	}
	
	
	 /**
	  * Opens the default camera and releases it at once; Camera.open returns null when there is no
	  * back-facing camera, and any exception, such as the camera being in use, also counts as
	  * unavailable.
	  */
	 public boolean isCameraAvailable(){
	        boolean isAvailable = false;
	    	try {
	            Camera mCameraDevice = Camera.open();
	            if(mCameraDevice != null){
	            	isAvailable = true;
                    mCameraDevice.release();
	            }
	        } catch (Exception e) {
	            // couldn't acquire it, we can bail out now
	            Log.e("snr","Exception accessing camera : " + e.getMessage());
	        }
	        return isAvailable;
	    }
	
	/**
	 * A stored preference replaces the AppData value only when its key exists; otherwise the
	 * current AppData value is kept as the default. Logged in means the resulting username is not
	 * empty per Utils.isStringEmpty.
	 */
	public boolean isUserLoggedIn(){
		SharedPreferences prefs = getSharedPreferences("GEODOST", MODE_PRIVATE);
		AppData.username = prefs.getString("USERNAME", AppData.username);
		AppData.userid = prefs.getString("USERID", AppData.userid);
		if (Utils.isStringEmpty(AppData.username))
			return false;
		else
			return true;
	}
	
	/**
	 * Looks up views from all three pages through the activity, which works because the flipper's
	 * children are part of the activity's view tree.
	 */
	public void prepareLayout(){
		((TextView)findViewById(R.id.edit_username)).setText(Utils.getEmail(Upload.this));
		ListView list = (ListView) findViewById(R.id.list);
		fileListAdapter = new UploadListAdapter(Upload.this,R.layout.upload_item_layout, adapterList,R.drawable.ic_placeholder_small);
    	list.setAdapter(fileListAdapter);  	
    	// Must come after the adapter is created, since refreshMediaList calls
    	// notifyDataSetChanged on fileListAdapter.
    	refreshMediaList();
    	
    	// Only the camera button is disabled; the gallery picker stays usable without a camera.
    	if(!isCameraAvailable()){
    		findViewById(R.id.btn_camera).setEnabled(false);
    	}
		((TextView)findViewById(R.id.text_username)).setText(AppData.username);
		findViewById(R.id.btn_pickfile).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	// Hides the keyboard opened for the details field before the chooser dialog covers
            	// it.
            	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(findViewById(R.id.edit_details).getWindowToken(), 0);
            	showPickDlg();
            }
        });
		findViewById(R.id.btn_camera).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(findViewById(R.id.edit_details).getWindowToken(), 0);
            	showCameraDlg();
            }
        });
		findViewById(R.id.btn_upload).setOnClickListener(new OnClickListener() {           
            public void onClick(View v) {
        		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(findViewById(R.id.edit_details).getWindowToken(), 0);
            	// Checks run in order: a description is required first, then at least one selected
            	// file.
            	if(Utils.isStringEmpty(((EditText)findViewById(R.id.edit_details)).getText().toString())){
            		Toast.makeText(getApplicationContext(), "Please enter details", Toast.LENGTH_SHORT).show();
            	}
            	else if(selectedFiles.size()==0){
            		Toast.makeText(getApplicationContext(), "Please select an image/video", Toast.LENGTH_SHORT).show();
            	}
            	else{     	
            		// The network transfer runs off the UI thread; all view changes inside go back
            		// through runOnUiThread.
            		uploadThread = new Thread(new Runnable() {
            			public void run() {
            				// Collects only files whose send returned without an exception, so
            				// only those are removed from the list afterwards.
            				final ArrayList<FileSelection> uploadeditems = new ArrayList<FileSelection>();	
        					// The same title, source and userid form fields go with every file of
        					// the batch.
        					Hashtable<String, String> params = new Hashtable<String, String>();
        					params.put("title", ((EditText)findViewById(R.id.edit_details)).getText().toString());
        					params.put("source", "And");
        					params.put("userid", AppData.userid);
        					int uploads = 0;
        					FileUploader fh;
        					runOnUiThread(new Runnable() {
                    			public void run() {
                    				// Disabled for the whole batch and re-enabled by the final UI
                    				// runnable, so a second batch cannot start meanwhile.
                    				findViewById(R.id.btn_upload).setEnabled(false);
                    			}
                     		});
        					// Snapshot of the list so additions or removals made on the UI thread
        					// during the upload do not shift the loop's indices or size.
        					final ArrayList<FileSelection> duplicateList = (ArrayList<FileSelection>)selectedFiles.clone();
        					// The cancel flag is checked only between files, so a file already
        					// being sent finishes first.
        					for (int i = 0; i < duplicateList.size() && !Settings.forceStopUpload; i++) {
        	                    FileSelection fs = duplicateList.get(i);
        	                    // The %s slot receives the batch phase chosen below.
        	                    String urlUpload = "http://portal.example/mobile/post/%s/";
        	                    // Phase by example: with 3 files, i=0 gives "start", i=1 "more",
        	                    // i=2 "end"; a single file is also the last, so it gets "end". If
        	                    // the first file fails, uploads is still 0 at i=1, so that file is
        	                    // sent with "start" again unless it is the last.
        	                    if (uploads == 0 && i != duplicateList.size() - 1)
        	                        urlUpload = String.format(urlUpload, "start");
        	                    else if (i == duplicateList.size() - 1)
        	                        urlUpload = String.format(urlUpload, "end");
        	                    else
        	                        urlUpload = String.format(urlUpload, "more");
        	                    try{
        	                    	// The first file creates the dialog (progress -1); later files
        	                    	// set the bar to i, the count of files already handled, e.g.
        	                    	// 0, 1, 2 out of 3, and the dialog is dismissed before the bar
        	                    	// reaches 3.
        	                    	if (i==0)
        		            			startProgressDialog(String.format("Uploading %s of %s", i+1, duplicateList.size()), -1, duplicateList.size());
        		            		else
        		            			startProgressDialog(String.format("Uploading %s of %s", i+1, duplicateList.size()), i, duplicateList.size());      
        	        				// The fourth FileUploader argument depends on the case: the
        	        				// extension of fileName when filePath is null, the extension
        	        				// of filePath when external storage is available, otherwise
        	        				// the whole fileName. A name without a dot gives lastIndexOf
        	        				// -1, so substring(0) passes the whole name.
        	        				if (fs.isImage())
        	                    	{
        	                			Utils.trackEvent(Upload.this, "FileUpload", "UploadStart", "Uploading Image " + fs.fileName, null);
        	                            if(fs.filePath==null){
        	                            	fh = new FileUploader(urlUpload, params, "file", fs.fileName.substring(fs.fileName.lastIndexOf('.') + 1),"image/jpeg", fs.filePath);
        	                            }		            	
        	                            else{
        	                            	if(Utils.isExtMemAvailable(new StringBuilder()))
        	                            		fh = new FileUploader(urlUpload, params, "file", fs.filePath.substring(fs.filePath.lastIndexOf('.') + 1),"image/jpeg", fs.filePath);
        	                            	else
        	                            		fh = new FileUploader(urlUpload, params, "file", fs.fileName,"image/jpeg", fs.filePath);
        	                            }
        	                    	}
        	                    	else{
        	                			Utils.trackEvent(Upload.this, "FileUpload", "UploadStart", "Uploading Video " + fs.fileName, null);
        		            			// Videos always go as "video/3gp" and images as
        		            			// "image/jpeg", whatever the picked file's actual format.
        		            			fh = new FileUploader(urlUpload, params, "file", fs.fileName.substring(fs.fileName.lastIndexOf('.') + 1),"video/3gp", fs.filePath);
        	                    	}	
        	                    	// fs.data is the picker's result intent; the camera-photo path
        	                    	// in onActivityResult does not set it.
        	                    	fh.send(Upload.this,fs.data);
        	                        // The thumbnail is recycled once sent to free bitmap memory
        	                        // before the next file.
        	                        if(fs.thumbnail != null){
        	                        	fs.thumbnail.recycle();
        	                        	fs.thumbnail = null;
        	                        }
        	                        // A file counts as uploaded only when send returns without
        	                        // throwing.
        	                        uploads++;	
        	                        uploadeditems.add(fs);
        	                        // Tracking errors are dropped here so they never reach the
        	                        // outer catch and log an already counted file as a failure.
        	                        try{
        	                        	if (fs.isImage())
            	                        	Utils.trackEvent(Upload.this, "FileUpload", "UploadEnd", "Image Uploaded " + fs.fileName, null);
            	                        else
            	                        	Utils.trackEvent(Upload.this, "FileUpload", "UploadEnd", "Video Uploaded " + fs.fileName, null);
        	                        }
        	                        catch (Exception e) {
									}	
        	                    }catch (Exception ex) {
        	            			// A failed file is logged and skipped; it stays in
        	            			// selectedFiles so it can be retried.
        	            			Log.e("snr", "Upload Failed for the File : " + duplicateList.get(i).fileName + "     Exception: " + ex.getMessage());
        	            		}
        			        }
        					dismissProgressDialog();
        					final int successfulUploads = uploads;
        					runOnUiThread(new Runnable() {
                    			public void run() {
                    				// Full success needs every file counted and no cancel; a
                    				// cancelled batch shows no message, a partial one shows a
                    				// retry note.
                    				if(successfulUploads == duplicateList.size() && !Settings.forceStopUpload){
                    					showDialog(DLG_UPLOAD_DONE);
                    					((EditText)findViewById(R.id.edit_details)).setText("");
                    				}
                    				else{
                    					if(!Settings.forceStopUpload)
                    						showNote("Upload got interrupted. Please try again.");
                    				}
                    				for(int i=0; i<uploadeditems.size(); i++){
                    					// Items are found with lastIndexOf, which compares with
                    					// equals, and the list view is rebuilt after each removal.
                    					int pos = selectedFiles.lastIndexOf(uploadeditems.get(i));
                    					if(pos >= 0){
                    						selectedFiles.remove(pos);
                    						refreshMediaList();
                    					}
                    				}	
                    				// Cleared so the next batch is not stopped by an earlier
                    				// cancel.
                    				Settings.forceStopUpload = false;
                    				findViewById(R.id.btn_upload).setEnabled(true);
                    			}
                     		});
            			}		
            		});
            		uploadThread.start();
            	}
            }
        });
		findViewById(R.id.button_login_login).setOnClickListener(new OnClickListener() {       	
            public void onClick(View view) {
            	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(findViewById(R.id.edit_username).getWindowToken(), 0);
        		// Client-side minimums: username at least 3 characters and password at least 5.
        		if(((EditText)findViewById(R.id.edit_username)).getText().toString().length() < 3 || ((EditText)findViewById(R.id.edit_password)).getText().toString().length() < 5)
        			showNote("Please enter a valid username and password");
        		else{
        			email = ((EditText)findViewById(R.id.edit_username)).getText().toString();
        			// The request thread starts before the spinner is shown; dismissProgressDialog
        			// runs at once here because runOnUiThread executes immediately on the UI
        			// thread.
        			Thread thread =  new Thread(null, doPostLoginData);
        			thread.start();
        			dismissProgressDialog();
        			progressDialog = ProgressDialog.show(Upload.this,"" , "Authenticating, please wait...", true);  
        			// Fallback that closes the spinner after 10 seconds even if no callback
        			// arrives; the request itself keeps running.
        			Handler dismissDialog = new Handler(){
        				 @Override  
        		         public void handleMessage(Message msg) { 	       
        		        	 dismissProgressDialog();
        		         }   
        			};
        			dismissDialog.sendMessageDelayed(new Message(), 10000);
        		}
            }
        });
		findViewById(R.id.button_signup_submit).setOnClickListener(new OnClickListener() {       	
            public void onClick(View view) {
            	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(findViewById(R.id.edit_signup_name).getWindowToken(), 0);
        		// Checks run in order: name at least 3 characters, email containing '@', email at
        		// least 5 characters, password at least 6.
        		if(((EditText)findViewById(R.id.edit_signup_name)).getText().toString().length() < 3)
        			showNote("Please enter a valid name");
        		else if(!((EditText)findViewById(R.id.edit_signup_email)).getText().toString().contains("@"))
        			showNote("Please enter a valid email address");
        		else if(((EditText)findViewById(R.id.edit_signup_email)).getText().toString().length() < 5)
        			showNote("Please enter a valid email address");
        		else if(((EditText)findViewById(R.id.edit_signup_password)).getText().toString().length() < 6)
        			showNote("Password must be 6 characters long");	
        		else{
        			email = ((EditText)findViewById(R.id.edit_signup_email)).getText().toString();
        			Thread thread =  new Thread(null, doPostSignupData);
        			thread.start();
        			dismissProgressDialog();
        			progressDialog = ProgressDialog.show(Upload.this,"" , "Sending signup request, please wait...", true);  
        			Handler dismissDialog = new Handler(){
        				 @Override  
        		         public void handleMessage(Message msg) { 	       
        					 dismissProgressDialog();
        		         }   
        			};
        			dismissDialog.sendMessageDelayed(new Message(), 10000);
        		}
            }
        });
		findViewById(R.id.button_login_signup).setOnClickListener(new OnClickListener() {           
            public void onClick(View view) {
            	Utils.trackScreen(Upload.this, "Signup");
            	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(findViewById(R.id.edit_username).getWindowToken(), 0);
        		flipper.setInAnimation(animleftin);
                flipper.setOutAnimation(animleftout);
                // Resets any scroll offset so the new page shows from its top.
                flipper.scrollTo(0, 0);
                flipper.setDisplayedChild(flipperSignupViewPosition);
            }
        });
		findViewById(R.id.button_signup_cancel).setOnClickListener(new OnClickListener() {           
            public void onClick(View view) {
            	Utils.trackScreen(Upload.this, "Signin");
            	Utils.trackEvent(Upload.this, "UI", "btnSignupCancel", "Cancel Signup", null);
            	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(findViewById(R.id.edit_username).getWindowToken(), 0);
        		flipper.setInAnimation(animrightin);
                flipper.setOutAnimation(animrightout);
                flipper.scrollTo(0, 0);
                flipper.setDisplayedChild(flipperLoginViewPosition);
            }
        });
		// Logout only clears the in-memory user; onStop then saves the empty values, so the login
		// page appears on the next start.
		findViewById(R.id.btn_logout).setOnClickListener(new OnClickListener() {           
            public void onClick(View view) {
            	Utils.trackScreen(Upload.this, "Signin");
            	Utils.trackEvent(Upload.this, "UI", "btnSignout", "User SignedOut", null);
            	((TextView)findViewById(R.id.edit_username)).setText(Utils.getEmail(Upload.this));
            	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(findViewById(R.id.edit_username).getWindowToken(), 0);
        		AppData.userid = "";
        		AppData.username = "";
        		((EditText)findViewById(R.id.edit_details)).setText("");       		
            	flipper.setInAnimation(animrightin);
                flipper.setOutAnimation(animrightout);
                flipper.scrollTo(0, 0);
                flipper.setDisplayedChild(flipperLoginViewPosition);
            }
        });
	}
	
	/**
	 * Skips the dialog while the activity is finishing. The note cannot be cancelled with back, so
	 * OK must be pressed.
	 */
	public void showNote(String dialogNote){
		if(!isFinishing()){
			AlertDialog.Builder builder = new AlertDialog.Builder(Upload.this);
			builder.setMessage(dialogNote)
			       .setCancelable(false)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			      		alert.dismiss();
			       }
			});
			alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Blocks on the network, so it must be called from a worker thread, as doPostLoginData and
	 * doPostSignupData do. Any HTTP status reaches the callback, which decides what it means; only
	 * an IOException is turned into a "server unavailable" note here.
	 */
	public void postData(String aUrl, List<NameValuePair> postData, final Runnable callback) {
	    HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(aUrl);
        try {
            httppost.setEntity(new UrlEncodedFormEntity(postData));
            response = httpclient.execute(httppost);
            InputStream is = response.getEntity().getContent();
            // The body is kept open in a field so the UI-thread callback can read it after this
            // method returns.
            streamReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            runOnUiThread(callback);
        } catch (IOException e1) {
     		runOnUiThread(new Runnable() {
     			public void run() {	            			
     				dismissProgressDialog();
     				showNote("Remote server is unavailable, please try again later");
                }   		
     		});
        }
	}
	
	/**
	 * Managed dialogs are created once per id and cached by the activity, so later showDialog
	 * calls reuse this instance; unknown ids give null.
	 */
	@Override
    public Dialog onCreateDialog(int id) {
        AlertDialog dialog;
        switch(id) {
            case DLG_UPLOAD_DONE:
                AlertDialog.Builder builder1 = new AlertDialog.Builder(Upload.this);
                builder1.setTitle("Upload complete");
                builder1.setMessage("You can view your post by visiting http://portal.example/");
                dialog = builder1.create();
                return dialog;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }
	
	/**
	 * Duplicates are judged by fileName alone: two gallery picks with the same display name from
	 * different folders keep only the first, while camera photos are named by uptime milliseconds
	 * and so differ.
	 */
	private void addFileSelection(FileSelection newFS) {	
		for (int i = 0; i < selectedFiles.size(); i++) {
			FileSelection fsx = selectedFiles.get(i);
			if (fsx.fileName.equals(newFS.fileName))
				return; 
		}
		selectedFiles.add(newFS);
	}

	/**
	 * Must run on the UI thread, since it notifies the adapter; the copy keeps selectedFiles'
	 * order.
	 */
	private void refreshMediaList() {
		int i = 0;
		adapterList.clear();
		for (i = 0; i < selectedFiles.size(); i++) {		
			adapterList.add(selectedFiles.get(i));
		}
		fileListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Cancelled results are ignored. Request codes are those passed by takePic (4681), pickImage
	 * (4647), recordVid (4645) and pickVideo (4629).
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data){
	    if(resultCode == RESULT_OK){
	    	FileSelection fs = new FileSelection(Upload.this);	    		
		    switch (requestCode) {		
		    	case 4681:
		        	 // The camera app returns only a small bitmap in the "data" extra because
		        	 // takePic passes no output location.
		        	 Bundle extras = data.getExtras();
		             if (extras != null) {
		            	 try{
		            		 fs.fileType = "Photo";
		            		 fs.thumbnail = (Bitmap) extras.get("data"); 
		            		 // Names the photo after uptime milliseconds, e.g. 123456789 gives
		            		 // "123456789.jpg"; the path is in the external cache when storage is
		            		 // available, else empty.
		            		 fs.fileName = String.valueOf(SystemClock.uptimeMillis()) + ".jpg";
		            		 if(Utils.isExtMemAvailable(new StringBuilder())){
		            			 fs.filePath = (Utils.getExternalCache(Upload.this)).getAbsolutePath() + File.separator + fs.fileName;
		            		 }
		            		 else
		            			 fs.filePath="";
			              	 // If storing throws, the catch below clears the thumbnail, which
			              	 // keeps the item off the list at the check after the switch.
			              	 Utils.cacheStoreThumb(Upload.this, fs.fileName, fs.thumbnail);
		            	 }catch(Exception e){
		            		 // Not stored, so not added to the list either.
		            		 fs.thumbnail = null;
		            	 }
		             }
		             break;
                // A gallery image is decoded in full to serve as its thumbnail; if the file is
                // missing or cannot be decoded, the thumbnail stays null and the item is not
                // added.
                case 4647:
                	if (data.getData() != null) {		
                        InputStream inStream = null;
                        try {
                            inStream = getContentResolver().openInputStream(data.getData());
                            Bitmap bm = BitmapFactory.decodeStream(inStream);
                            fs.thumbnail = bm;
                        } catch (FileNotFoundException e) {
                            Log.e("cpsample", "file not found " + data.getData(), e);
                        } finally {
                            // The stream is closed in finally whether or not decoding succeeded.
                            if (inStream != null) {
                                try {
                                    inStream.close();
                                } catch (IOException e) {
                                    Log.e("cpsample", "could not close stream", e);
                                }
                            }
                        }
                        fs.filePath = getPath(data.getData());
                        fs.fileName = getFilename(data.getData());
                        fs.fileType = "Photo";
                        fs.data = data;
                    }
                    break;
                // Captured and picked videos share this branch and get no thumbnail; the row then
                // shows the placeholder.
                case 4645:
                case 4629:
                    if (data.getData() != null) {
                        fs.filePath = getPath(data.getData());
                        fs.fileName = getFilename(data.getData());
                        fs.fileType = "Video";
                        fs.data = data;
                    }
                    break;
		    }
		    // Images are added only with a thumbnail, videos for their request codes alone.
		    if(fs.thumbnail != null || 4645 == requestCode || 4629 == requestCode){
		    	addFileSelection(fs);
				// Already on the UI thread here, so the refresh runs immediately.
				runOnUiThread(new Runnable() {
		  			public void run() {				
		  				refreshMediaList();
		            }
		  		});
		    }
	    }
	}
	
	/**
	 * Content uris are looked up in the MediaStore DATA column, file uris use their path, and any
	 * other scheme or a null uri gives "".
	 */
	public String getPath(Uri uri) {
		String path = "";
		if(uri != null){
	        String strUri = uri.toString();
	        if(strUri.startsWith("content")){
	        	String[] projection = { MediaStore.Images.Media.DATA };         
		        CursorLoader loader = new CursorLoader(getApplicationContext(), uri, projection, null, null, null);
		        // A provider without a file path leaves it empty; the file is then read from the uri.
		        try{
			        // loadInBackground runs the query synchronously on the calling thread; a
			        // missing column or empty cursor throws and ends in the catch.
			        Cursor cursor = loader.loadInBackground();
			        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			        cursor.moveToFirst();
			        path = cursor.getString(column_index);
			        cursor.close();
		        }
		        catch (Exception e) {
		        	path = "";
		        }
	        }
	        else if(strUri.startsWith("file")){
	        	path = uri.getPath();
	        }
		}
	    return path;
    }
	
	public String getFilename(Uri uri) {
		String name = "";
		if(uri != null){
	        String strUri = uri.toString();
	        if(strUri.startsWith("content")){
	       	 	try{
	       	 		String[] projection = { OpenableColumns.DISPLAY_NAME };         
			        Cursor cursor = managedQuery(uri, projection, null, null, null);
			        int column_index = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
			        cursor.moveToFirst();
			        name = cursor.getString(column_index);
	       	 	}
	       	 	catch (Exception e) {
	       	 		name = uri.getLastPathSegment();
				}
	        }
	        else if(strUri.startsWith("file")){
	       	 name = uri.getLastPathSegment();
	        }
		}
	    return name;
    }
	
	/**
	 * A negative progress builds and shows a new dialog with bar maximum max; any other value
	 * updates the existing bar and text. Any exception in either branch is dropped inside the
	 * posted runnable.
	 */
	private void startProgressDialog(final String message, final int progress, final int max) {
		runOnUiThread(new Runnable() {
			public void run() {
				try
				{
					if (progress < 0) {
						LinearLayout linLay = (LinearLayout)View.inflate(Upload.this, R.layout.progressbar_horizontal_layout, null);
						progressBar = (ProgressBar) linLay.findViewById(R.id.progressbar);
						progressText  = (TextView) linLay.findViewById(R.id.progress_text);
						progressBar.setProgress(0);
						progressText.setText(message);
						progressBar.setMax(max);
						AlertDialog.Builder builder = new AlertDialog.Builder(Upload.this);
						builder.setTitle("Uploading ....");
						builder.setView(linLay);
						// Cancel sets the shared stop flag that the upload loop reads before each
						// file, and clears progressDlg.
						builder.setCancelable(true).setNegativeButton(" Cancel Upload ", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Settings.forceStopUpload = true;
								if (progressDlg != null) {
									progressDlg.dismiss();
									progressDlg = null;
								}
							}
						});
						progressDlg = builder.create();
						progressDlg.show();
					} else {
						progressBar.setProgress(progress);
						progressText.setText(message);
						progressBar.refreshDrawableState();
						progressText.refreshDrawableState();
					}
				}catch (Exception e) {
				}
			}
		});
	}
	/**
	 * Can be called from any thread because the work is posted to the UI thread; it closes both
	 * the upload dialog and the login/signup spinner, and nulls progressDlg so the next upload
	 * builds a fresh one.
	 */
	private void dismissProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDlg != null) {
					progressDlg.dismiss();
					progressDlg = null;
				}
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
		});
	}
	
	private void resetLoginFields(){
		((EditText)findViewById(R.id.edit_username)).setText("");
		((EditText)findViewById(R.id.edit_password)).setText("");
	}
	
	private void resetSignupFields(){
		((EditText)findViewById(R.id.edit_signup_name)).setText("");
		((EditText)findViewById(R.id.edit_signup_email)).setText("");
		((EditText)findViewById(R.id.edit_signup_password)).setText("");
	}
	
	/**
	 * Runs on the UI thread after postData. A 200 response is parsed as "id:name"; a 500 clears
	 * the password and shows a failure note; other codes only close the spinner.
	 */
	public  Runnable handleLoginReturn = new Runnable() {
		public void run() {
			dismissProgressDialog();	
			if(response.getStatusLine().getStatusCode() == 200){					
				boolean isLoggedIn = loginSignupCommon();			
				if(isLoggedIn){
					resetLoginFields();
					Utils.updateUserEmailPref(Upload.this, email);
					showNote("Login complete\nYou are now logged in as " + AppData.username);
					// The screen hit is recorded on a separate thread.
					Thread recordHit = new Thread(new Runnable() {    	
						public void run() {
							Utils.trackScreen(Upload.this, "Upload");
						} 
				  	});
				  	recordHit.start();
				}
				else{
					((EditText)findViewById(R.id.edit_password)).setText("");
					showNote("Login failed.\nPlease verify username & password and try again.");
				}
			}
			else if(response.getStatusLine().getStatusCode() == 500){
				((EditText)findViewById(R.id.edit_password)).setText("");
				showNote("Login failed.\nPlease verify username & password and try again.");
			}
        }  
	};
	
	/**
	 * A 200 with a parseable "id:name" logs the user in; a 200 without one returns to the login
	 * page with a plain completion note. A 500 shows the first body line as the error message.
	 */
	public  Runnable handleSignupReturn = new Runnable() {
		public void run() {
			dismissProgressDialog();	
			if(response.getStatusLine().getStatusCode() == 200){					
				resetSignupFields();
				boolean isLoggedIn = loginSignupCommon();			
				if(isLoggedIn){
					showNote("Signup complete\nYou are now logged in as " + AppData.username);
					Thread recordHit = new Thread(new Runnable() {     	
						public void run() {
							Utils.trackScreen(Upload.this, "Upload");
						}  
				  	});
				  	recordHit.start();
				}
				else{
					flipper.setInAnimation(animleftin);
			        flipper.setOutAnimation(animleftout);
			        flipper.scrollTo(0, 0);
			        flipper.setDisplayedChild(flipperLoginViewPosition);
					showNote("Signup complete.");
				}
			}
			else if(response.getStatusLine().getStatusCode() == 500){
				String responsebody = null;
				try {
	    			responsebody = streamReader.readLine();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
				showNote(responsebody);
			}
        }  
	};
	
	/**
	 * Runs on the worker thread started by the login button and reads the form fields there before
	 * posting them.
	 */
	public  Runnable doPostLoginData = new Runnable() {
		public void run() {
			List<NameValuePair> loginCredentials = new ArrayList<NameValuePair>(2);
			loginCredentials.add(new BasicNameValuePair("username", ((EditText)findViewById(R.id.edit_username)).getText().toString()));
			loginCredentials.add(new BasicNameValuePair("password", ((EditText)findViewById(R.id.edit_password)).getText().toString()));
			String url = "http://portal.example/mobile/login/";
        	postData(url, loginCredentials, handleLoginReturn);
        }
	};
	
	/**
	 * Sends name, email and password; the capacity of 2 is only an initial size and the list grows
	 * to 3.
	 */
	public  Runnable doPostSignupData = new Runnable() {
		public void run() {
			List<NameValuePair> signupCredentials = new ArrayList<NameValuePair>(2);
			signupCredentials.add(new BasicNameValuePair("name", ((EditText)findViewById(R.id.edit_signup_name)).getText().toString()));
			signupCredentials.add(new BasicNameValuePair("email", ((EditText)findViewById(R.id.edit_signup_email)).getText().toString()));
			signupCredentials.add(new BasicNameValuePair("password", ((EditText)findViewById(R.id.edit_signup_password)).getText().toString()));
			String url = "http://portal.example/mobile/signup/";
        	postData(url, signupCredentials, handleSignupReturn);
        }
	};
	
	/**
	 * Reads the first body line and splits it at ':', e.g. "42:demo" sets userid "42" and username
	 * "demo", then switches to the upload page; extra parts such as ":x" are ignored. An empty
	 * body or a line without ':' throws before the page switch and gives false.
	 */
	public boolean loginSignupCommon(){
		boolean success = false;
		try{
			String responsebody = streamReader.readLine();
			responsebody = responsebody.trim();
			String[] id_name = responsebody.split(":");
			AppData.userid = id_name[0];
			AppData.username = id_name[1];
			((TextView)findViewById(R.id.text_username)).setText(AppData.username);
			flipper.setInAnimation(animleftin);
        	flipper.setOutAnimation(animleftout);
        	flipper.scrollTo(0, 0);
        	flipper.setDisplayedChild(flipperTabViewPosition);
        	success = true;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * Exiting needs two presses within Headlines.TIME_OUT; the second clears the shared bitmap
	 * cache before the default back handling.
	 */
	@Override
	public void onBackPressed() {
		if(confirmExit){
			BitmapCache.getInstance(getSupportFragmentManager()).clearCache();
			super.onBackPressed();
		}
		else{
			confirmExit = true;
			Toast.makeText(Upload.this, "Press back again to exit", Toast.LENGTH_SHORT).show();
			// Resets the flag after the timeout so a later single press only shows the hint again.
			new Handler().postDelayed(new Runnable(){
				public void run() {
					confirmExit = false;
				}
			}, Headlines.TIME_OUT);
		}
	}
	
	/**
	 * Builds a two-button dialog in code; each button dismisses camDlg before launching its
	 * capture intent. Cancel has an empty listener because the dialog closes itself on any button.
	 */
	public void showCameraDlg(){
     	LinearLayout linLay = new LinearLayout(Upload.this);
     	Button takePic = new Button(Upload.this);
     	Button recordVid = new Button(Upload.this);
     	takePic.setText(" Take Picture ");
     	recordVid.setText(" Record Video ");
     	takePic.setOnClickListener(new OnClickListener() {   
            @Override
            public void onClick(View v) {
            	Utils.trackEvent(Upload.this, "UI", "btnTakePicture", "Take Picture", null);
	               camDlg.dismiss();
	               takePic();
            }
        });
     	recordVid.setOnClickListener(new OnClickListener() {   
            @Override
            public void onClick(View v) {
            	Utils.trackEvent(Upload.this, "UI", "btnRecordVideo", "Record Video", null);
	               camDlg.dismiss();
	               recordVid();
            }
        });
     	linLay.setOrientation(LinearLayout.VERTICAL);
     	linLay.addView(takePic);
     	linLay.addView(recordVid);
     	AlertDialog.Builder builder = new AlertDialog.Builder(Upload.this);
    	builder.setTitle("Take Picture/Record Video");
    	builder.setView(linLay);
    	builder.setCancelable(true).setNegativeButton(" Cancel ", new DialogInterface.OnClickListener() {           
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    	camDlg = builder.create();
    	camDlg.show();
	}
	
	/**
	 * Same layout as showCameraDlg, but the buttons open the gallery pickers and close pickDlg.
	 */
	public void showPickDlg(){
     	LinearLayout linLay = new LinearLayout(Upload.this);
     	Button takePic = new Button(Upload.this);
     	Button recordVid = new Button(Upload.this);
     	takePic.setText(" Pick Picture ");
     	recordVid.setText(" Pick Video ");
     	takePic.setOnClickListener(new OnClickListener() {   
            @Override
            public void onClick(View v) {
            	Utils.trackEvent(Upload.this, "UI", "btnPickPicture", "Pick Picture from Gallery", null);
	               pickDlg.dismiss();
	               pickImage();
            }
        });
     	recordVid.setOnClickListener(new OnClickListener() {   
            @Override
            public void onClick(View v) {
            	Utils.trackEvent(Upload.this, "UI", "btnPickVideo", "Pick Video from Gallery", null);
	               pickDlg.dismiss();
	               pickVideo();
            }
        });
     	linLay.setOrientation(LinearLayout.VERTICAL);
     	linLay.addView(takePic);
     	linLay.addView(recordVid);
     	AlertDialog.Builder builder = new AlertDialog.Builder(Upload.this);
    	builder.setTitle("Pick Picture/Video");
    	builder.setView(linLay);
    	builder.setCancelable(true).setNegativeButton(" Cancel ", new DialogInterface.OnClickListener() {           
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    	pickDlg = builder.create();
    	pickDlg.show();
	}
	
	/**
	 * Yes removes the item found by lastIndexOf and rebuilds the list; No and back only close the
	 * dialog.
	 */
	public void showItemRemovalDlg(final FileSelection item){
     	AlertDialog.Builder builder = new AlertDialog.Builder(Upload.this);
    	builder.setTitle("Remove");
    	builder.setMessage("Remove item from the list ?");
    	builder.setCancelable(true).setNegativeButton(" No ", new DialogInterface.OnClickListener() {           
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .setPositiveButton(" Yes ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	int pos = selectedFiles.lastIndexOf(item);
				if(pos >= 0){
					selectedFiles.remove(pos);
					refreshMediaList();
				}
            }
        });
    	pickDlg = builder.create();
    	pickDlg.show();
	}
	
	public void takePic(){	
		// Marks that a child activity was started before handing control to the camera app.
		AppData.foregroundActivity = "appSubActivityLaunched";
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(cameraIntent, 4681);
	}
	
	/**
	 * Its result arrives in onActivityResult with code 4645.
	 */
	public void recordVid(){
		AppData.foregroundActivity = "appSubActivityLaunched";
		Intent videoIntent= new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		startActivityForResult(videoIntent, 4645); 
	}
	
	public void pickImage() {
		AppData.foregroundActivity = "appSubActivityLaunched";
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Limits the chooser to content on the device that can be opened as a stream.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 4647);
    }

	public void pickVideo() {
		AppData.foregroundActivity = "appSubActivityLaunched";
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(Intent.createChooser(intent, "Select Video"), 4629);
    }
	
	/**
	 * List adapter that shows each selected file with a thumbnail or placeholder and a delete
	 * button; rows are reused through convertView.
	 */
	public class UploadListAdapter extends AdvanceListAdapter{
		private int imagePlaceholder;
		private Context parentContext;
		private int itemLayout;
	    public UploadListAdapter(Context context, int textViewResourceId, ArrayList<BaseAdapterItem> objects, int imagePlaceHolder) {
			super(context, textViewResourceId, objects, imagePlaceHolder, false);
			imagePlaceholder = imagePlaceHolder;
			parentContext = context;
			itemLayout = textViewResourceId;
		}
	    
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	final FileSelection item = (FileSelection)getItem(position);
	        View itemView = convertView;
	        if (itemView == null) {
	            itemView = View.inflate(getContext(), itemLayout, null);
	        }
	        TextView itemText = (TextView) itemView.findViewById(R.id.title);
	        ImageView itemImageView = (ImageView) itemView.findViewById(R.id.thumbnail);
	        Button itemDelView = (Button) itemView.findViewById(R.id.delete_item);
	        ViewGroup.LayoutParams itemIvLp = itemImageView.getLayoutParams();
	        // Both saved dimensions must be positive to override the thumbnail size; otherwise the
	        // layout's own size stays.
	        if (AppData.dimFileSelectionWidth > 0 && AppData.dimFileSelectionHeight > 0) {
                itemIvLp.width = AppData.dimFileSelectionWidth;
                itemIvLp.height = AppData.dimFileSelectionHeight;
            }
            itemImageView.setLayoutParams(itemIvLp);
	        itemImageView.refreshDrawableState();
	        itemView.setBackgroundColor(Color.TRANSPARENT);
	        itemDelView.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	                ((Activity) parentContext).runOnUiThread(new Runnable() {
	                    public void run() {
	                        showItemRemovalDlg(item);
	                    }
	                });
	            }
	        });
	        // The title is read as HTML, so markup in it is rendered rather than shown.
	        itemText.setText(Html.fromHtml(item.getTitle()));
	        if (itemImageView != null && item.getBitmap(parentContext) != null) {
		        Bitmap bitmapToUse;
                // A bitmap whose size differs from the view's layout size is scaled once, e.g.
                // 640x480 to 120x90; the original is recycled and the scaled copy stored, so later
                // calls find the sizes equal and skip scaling.
                if (item.getBitmap(parentContext).getWidth() != itemImageView.getLayoutParams().width ||
                        item.getBitmap(parentContext).getHeight() != itemImageView.getLayoutParams().height) {
                    Bitmap downScaledBmp = Bitmap.createScaledBitmap(item.getBitmap(parentContext),
                            itemImageView.getLayoutParams().width,
                            itemImageView.getLayoutParams().height, true);
                    item.getBitmap(parentContext).recycle();
                    item.setBitmap(parentContext, downScaledBmp);
                }
                bitmapToUse = item.getBitmap(parentContext);
                itemImageView.setImageBitmap(bitmapToUse);
                
            } else {
				// Items without a bitmap, such as videos, show the placeholder given to the
				// constructor.
				itemImageView.setImageResource(imagePlaceholder);
            }
	        return itemView;
	    }
	}
}
