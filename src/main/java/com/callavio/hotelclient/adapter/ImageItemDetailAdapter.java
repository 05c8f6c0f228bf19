/*
 * Shows a list of image assets, each sized to the parent list's full width with a height that
 * keeps the asset's stored aspect ratio. The sized view is then handed to the ImageFetcher for
 * loading. Rows are recycled through a holder kept in the view tag that finds the image view once.
 */
package com.callavio.hotelclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.ImageAsset;
import com.callavio.imgloader.ImageFetcher;
import com.callavio.imgloader.Size;

import java.util.List;

public class ImageItemDetailAdapter extends ArrayAdapter<ImageAsset> {

	private LayoutInflater inflater;
	private int layoutResId;
	private ImageFetcher mImageFetcher;

	public ImageItemDetailAdapter(Context context, int itemLayoutResourceId, List<ImageAsset> items, ImageFetcher imgLoader) {
		super(context, itemLayoutResourceId, items);
		layoutResId = itemLayoutResourceId;
		inflater = LayoutInflater.from(context);
		mImageFetcher = imgLoader;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ItemHolder holder;
		if (row == null) {			
			row = inflater.inflate(layoutResId, parent, false);
			holder = new ItemHolder(row);			
			row.setTag(holder);
		} else {
			holder = (ItemHolder) row.getTag();
		}
		
		ImageAsset item = getItem(position);
 
		//Override width to fit parent and height to keep the same ratio 
    	int Wiv = parent.getWidth(); 
    	// The height follows the metadata ratio: a parent 1080 wide and an asset of 800x600 give
    	// round(600*1080/800) = 810.
    	int Hiv = Math.round( ((float)(item.getMetaHeight() * Wiv)) / item.getMetaWidth());
    	
    	holder.getImage().getLayoutParams().width = Wiv;
    	holder.getImage().getLayoutParams().height = Hiv;
    	
    	// Requests a redraw, since the image's layout params were changed in place rather than
    	// through setLayoutParams.
    	row.invalidate();
    	
    	// Without a fetcher the row is still sized but no image is loaded; no progress view is
    	// passed to the loader.
    	if(mImageFetcher != null)
    		mImageFetcher.loadImage(item, holder.getImage(), new Size(Wiv, Hiv), null, false);
		
		return row;
	}
	
	private class ItemHolder	 {
		private View base;
		private ImageView image;
		
		public ItemHolder(View view) {
			base = view;
		}
		
		public ImageView getImage() {
			if(image == null) {
				image = (ImageView)base.findViewById(R.id.image);
			}
			return image;
		}
	}
}
