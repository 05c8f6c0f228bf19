/*
 * Binds a list of gallery images to thumbnail rows, loading each image asynchronously through the
 * supplied ImageFetcher into the row's image view and handing it the row's progress bar. Rows are
 * recycled through a holder stored in the view tag. A single selected position is kept in
 * mSelection and shown by switching the row background's drawable level. setSelection redraws at
 * once, while setSelectionNotNotify leaves the change until the next redraw.
 */
package com.callavio.hotelclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.callavio.hotelclient.model.ModuleItemImage;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.ImageFetcher;
import com.callavio.imgloader.Size;

import java.util.List;

/**
 *	Set of thumbnails of gallery images.
 * */
public class GalleryPreviewAdapter extends BaseAdapter {

	private Context context;
	private List<ModuleItemImage> mData;
	private ImageFetcher mImgLoader;

	/**
	 * -1 matches no position, so no row is highlighted until a selection is set.
	 */
	private int mSelection = -1;

	public GalleryPreviewAdapter(Context context,
			List<ModuleItemImage> items, ImageFetcher loader) {
		this.context = context;
		mData = items;
		mImgLoader = loader;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, not image ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ItemHolder holder;
		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			row = inflater.inflate(R.layout.gallery_preview_item, parent, false);
			holder = new ItemHolder(row);
			row.setTag(holder);
		} else {
			holder = (ItemHolder) row.getTag();
		}

		ModuleItemImage item =  mData.get(position);
		holder.setPosition(position);
		
		ViewGroup.LayoutParams lp = row.getLayoutParams();
		// The requested image size is the row's layout size from the inflated layout, so
		// thumbnails are fetched at the cell's dimensions.
		Size viewSize = new Size(lp.width, lp.height);
	    
		mImgLoader.loadImage(item.getImage(), holder.getImage(), viewSize, holder.getProgress(), false);
			    
		// Level 1 marks the selected row and 0 resets it; the reset is needed because a recycled
		// row may still carry the highlight from another position.
		row.getBackground().setLevel((position == mSelection) ? 1 : 0);
		
		return row;
	}

	/**
	 * Caches the row's child views on first access so findViewById runs once per inflated row, not
	 * on every bind.
	 */
	private class ItemHolder {
		private View base;
		private ImageView image;
		private ProgressBar progress;
		private int position;

		public ItemHolder(View v) {
			base = v;
		}

		public ProgressBar getProgress() {
			if (progress == null) {
				progress = (ProgressBar) base.findViewById(R.id.icon_loading_progress);
			}
			return progress;
		}

		public ImageView getImage() {
			if (image == null) {
				image = (ImageView) base.findViewById(R.id.gallery_preview_icon);
			}
			return image;
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}
	}

	/**
	 * Selects item at position and fires redraw* */
	public void setSelection(int position) {
		mSelection = position;
		notifyDataSetChanged();
	}
	
	
	/**
	 * Only stores the index; rows keep their old highlight until the list is redrawn for some
	 * other reason.
	 */
	public void setSelectionNotNotify(int position) {
		mSelection = position;
	};

}
