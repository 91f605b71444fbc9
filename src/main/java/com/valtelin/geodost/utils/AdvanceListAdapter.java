/*
 * Binds a list of BaseAdapterItem objects to list rows, each row showing an HTML-rendered title, a
 * network-loaded thumbnail and, for some items, a play icon. getView inflates a row only when no
 * recycled view is given, caches its child views in a ViewHolder stored as the view's tag, and on
 * every call fills them from the item at that position. While the public isScrolling flag is set,
 * rows get the shared placeholder bitmap and no network request is made; otherwise a non-empty
 * thumbnail URL is handed to Volley's image loader. adjustIvDimensions resizes the thumbnail from
 * sizes held in AppData, chosen by item type and the isTablet flag.
 */
package com.valtelin.geodost.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.valtelin.geodost.AppData;
import com.valtelin.geodost.R;
import com.valtelin.geodost.data.Report;

import java.util.ArrayList;

public class AdvanceListAdapter extends ArrayAdapter<BaseAdapterItem> {
	
	/**
	 * Layout resource inflated for each new row; the same id is also passed to the ArrayAdapter
	 * superclass.
	 */
	private int itemLayout;
	
	/**
	 * Static, so the bitmap decoded by the first adapter constructed is shared by every later
	 * adapter, and a different phRes passed later is not decoded.
	 */
	public static Bitmap placeholder = null; // Bitmap that refers to Placeholder image
	/**
	 * isScrolling is read on every getView call and is set from outside the adapter; isTablet
	 * selects the tablet thumbnail size in adjustIvDimensions.
	 */
	public boolean isScrolling = false, isTablet = false;
	
	/**
	 * Holds the child views found once per inflated row, so rebinding a recycled row skips the
	 * findViewById lookups.
	 */
	static class ViewHolder { // View holder pattern
        protected TextView itemTextView;
        protected NetworkImageView itemImageView;
        protected ImageView playIconImageView; 
        protected RelativeLayout reportContainer;
	}

    public AdvanceListAdapter(Context context, int listItemResourceId ,ArrayList<BaseAdapterItem> objects, int phRes, boolean isTablet) {
        super(context, listItemResourceId, objects);
        
        this.isTablet = isTablet;
        itemLayout = listItemResourceId;
        if(placeholder==null) placeholder = BitmapFactory.decodeResource(context.getResources(), phRes);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	View view = null;
    	
		try{
			
	    	// Get the current item from ListView
	        final BaseAdapterItem menuItem = getItem(position);  
	        
	        view = convertView;        
	        // A recycled convertView already carries its ViewHolder tag, so only a null one needs
	        // inflating and lookup.
	        if (view == null) {
	        	
	            // Inflate a new view and setup the view holder for future use
	            view = View.inflate(getContext(), itemLayout, null);
	           
	            final ViewHolder viewHolder = new ViewHolder();
	            
	            viewHolder.itemTextView = (TextView) view.findViewById(R.id.title);
	            viewHolder.itemTextView.setTypeface(AppData.AGC_typeface);
	            
	            viewHolder.playIconImageView = (ImageView)view.findViewById(R.id.play_icon); 
	            

	            viewHolder.reportContainer = (RelativeLayout) view.findViewById(R.id.reportContainer);
	            viewHolder.itemImageView = (NetworkImageView) view.findViewById(R.id.thumbnail);
	            // NetworkImageView shows the default image while a URL loads and the error image
	            // if that load fails.
	            viewHolder.itemImageView.setDefaultImageResId(R.drawable.ic_placeholder_small);
	            viewHolder.itemImageView.setErrorImageResId(R.drawable.ic_placeholder_small);
	            
	            view.setTag(viewHolder);
	        }

	        final ViewHolder holder = (ViewHolder) view.getTag();
	        // Setting thumbnail and title from the menuItem
	        
			if( isScrolling ){
				// While scrolling, no network load starts: the thumbnail gets the placeholder and
				// the play icon keeps whatever the recycled row last showed.
				if(menuItem!=null){
					
					if(holder.reportContainer!=null) holder.reportContainer.setVisibility(View.VISIBLE);
					adjustIvDimensions(view,position,holder.itemImageView,menuItem);
					if(holder.itemTextView!=null)
						holder.itemTextView.setText(Html.fromHtml(menuItem.getTitle()));
	            	if(holder.itemImageView!=null){
	            		holder.itemImageView.setImageBitmap(placeholder);
	            	}
	            	
		        }
			}else{
				
	            if(menuItem!=null){
	            	
	            	if(holder.reportContainer!=null) holder.reportContainer.setVisibility(View.VISIBLE);
	            	adjustIvDimensions(view,position,holder.itemImageView,menuItem);
	            	// Non-Report types always get the video selector. Type 1 items are cast to
	            	// Report and get it only when titleType contains "video"; others get none.
	            	if(holder.playIconImageView!=null && menuItem.getType() !=1)
	            		holder.playIconImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.selector_video_item));
	            	
	            	if(holder.playIconImageView!=null && menuItem.getType() ==1){
		            	Report rep = (Report) menuItem;
		            	if(rep.titleType.contains("video")){
		            		holder.playIconImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.selector_video_item));
		            	}else holder.playIconImageView.setImageDrawable(null);
	            	}
	            	if(holder.itemTextView!=null)
		            	holder.itemTextView.setText(Html.fromHtml(menuItem.getTitle()));
	            	if(holder.itemImageView!=null)
	            		if(Utils.isStringEmpty(menuItem.getBitmapUrl())){
	            			holder.itemImageView.setImageBitmap(placeholder);
		            	}else{
		            		holder.itemImageView.setImageUrl(menuItem.getBitmapUrl(),AppData.imageLoaderVolley);
		            		holder.itemImageView.refreshDrawableState();
		            	}
	            }else{
	            	// A null item removes the row background and hides the content container,
	            	// leaving an empty row.
	            	view.setBackgroundDrawable(null);
	            	holder.reportContainer.setVisibility(View.GONE);
	            }
	        }
		}catch(Exception e){
			// Any exception while binding makes getView return null for this position.
			view = null;
		}
    	return view;
    }
    
    /**
     * Edits the ImageView's existing LayoutParams in place and sets them back so the new size
     * takes effect. Type 4 items use the file-selection size; every other type uses the bulletin
     * size, tablet or phone. A size is applied only when both values checked are positive: width
     * 120 with height 0 leaves the current size untouched. In the default case the check tests the
     * phone dimensions even when the tablet ones are applied.
     */
    public void adjustIvDimensions(View view,int position,ImageView ivThumb,BaseAdapterItem item){
    	
        ViewGroup.LayoutParams params = ivThumb.getLayoutParams();
        switch(item.getType()){
        
	        case 4:
	        	if(AppData.dimFileSelectionWidth>0 && AppData.dimFileSelectionHeight>0){
	        		
	        		params.width=AppData.dimFileSelectionWidth;
	        		params.height=AppData.dimFileSelectionHeight;
	        	}
	        	break;
	        default:
	        	if(AppData.dimBulletinThumbWidth>0 && AppData.dimBulletinThumbHeight>0){
	        		
		        	if(isTablet){
			    		params.width=AppData.dimTabletBulletinThumbWidth;
			    		params.height=AppData.dimTabletBulletinThumbHeight;
		        	}else{
		        		
		        		params.width=AppData.dimBulletinThumbWidth;
		        		params.height=AppData.dimBulletinThumbHeight;
		        	}
	        	}
	        	break;
        }
    	ivThumb.setLayoutParams(params);
    }

}
