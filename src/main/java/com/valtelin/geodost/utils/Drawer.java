/*
 * Base activity for screens that share a navigation drawer listing the app's sections. A subclass
 * must call prepareDrawerLayout after setting a content view that holds drawer_layout and
 * listview_drawer; it fills the list from AppData.icon and sets up the action bar home button,
 * which onOptionsItemSelected uses to open or close the drawer. Choosing a section starts its
 * screen and finishes the current one, recording the choice in the static AppData.currentCatPos,
 * while position 6 shows a clear-data note instead.
 */
package com.valtelin.geodost.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valtelin.geodost.AppData;
import com.valtelin.geodost.R;
import com.valtelin.geodost.ui.About;
import com.valtelin.geodost.ui.Headlines;
import com.valtelin.geodost.ui.PopularFeatured;
import com.valtelin.geodost.ui.Shows;
import com.valtelin.geodost.ui.Upload;
import com.valtelin.geodost.ui.Videos;

public abstract class Drawer extends ActionBarActivity{
	
	//Slidemenu
    protected ListView mDrawerList;
    DrawerLayout mDrawerLayout;
    ActionBarDrawerToggle mDrawerToggle;
    MenuListAdapter mMenuAdapter;
    AsyncTask<Void, Void, String> downloadTask;
	static int count = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    
    /**
     * The Context argument is not used; the adapter is built with this activity.
     */
    protected void prepareDrawerLayout(Context c){
    		
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.listview_drawer);

		mMenuAdapter = new MenuListAdapter(this, AppData.icon);
        
		mDrawerList.setAdapter(mMenuAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerList.setCacheColorHint(Color.TRANSPARENT);
        
        ActionBar ab = getSupportActionBar();
        // The title is hidden and the header logo shown instead; home-as-up with the home button
        // enabled lets android.R.id.home reach onOptionsItemSelected.
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setTitle("");
        ab.setLogo(R.drawable.header_logo);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean toSelf = false;
        switch (item.getItemId()) {
        
        // The home button toggles the drawer and consumes the event; other items go to the
        // superclass.
        case android.R.id.home:
            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                mDrawerLayout.closeDrawer(mDrawerList);
            } else {
                mDrawerLayout.openDrawer(mDrawerList);
            }
            toSelf = true;
            break;
            
            default:
            	toSelf = super.onOptionsItemSelected(item);
        }
        return toSelf;
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
    	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
		   Log.i("urls",mDrawerList.getItemAtPosition(position).getClass().toString());
		   // Choosing the section already recorded in currentCatPos only closes the drawer instead
		   // of restarting that screen.
		   if(AppData.currentCatPos ==position){
        		mDrawerLayout.closeDrawer(mDrawerList);
    	   }else{
    		   
				// Positions 0 to 5 each record the new section, start its activity with the
				// slide-in animation and finish this one, so switching sections does not grow the
				// back stack.
				if(position==0){ // Headlines
					AppData.currentCatPos = 0;
					Intent i = new Intent(Drawer.this, Headlines.class);
					startActivity(i);
					overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_in);
					finish();
				}else if(position==1){ //Shows
					AppData.currentCatPos = 1;
					Intent i = new Intent(Drawer.this, Shows.class);
					startActivity(i);
					overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_in);
					finish();
				}else if( position == 2 ){ // Videos
					AppData.currentCatPos = 2;
					Intent i = new Intent(Drawer.this, Videos.class);
					startActivity(i);
					overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_in);
					finish();
				}else if( position == 3 ){ // Popular & Featured
					AppData.currentCatPos = 3;
					Intent i = new Intent(Drawer.this, PopularFeatured.class);
					startActivity(i);
					overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_in);
					finish();
				}else if(position==4){ // Upload
					AppData.currentCatPos = 4;
					Intent u = new Intent(Drawer.this, Upload.class);
					startActivity(u);
					overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_in);
					finish();
				}else if(position==5){ // About
					AppData.currentCatPos = 5;
					Intent a = new Intent(Drawer.this, About.class);
					startActivity(a);
					overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_in);
					finish();
		        }else if(position==6){ // Clear cache
		        	mDrawerLayout.closeDrawer(mDrawerList);
		        	Utils.showClearAppDataNote(Drawer.this);
		        }
			}
		}
   }
}
