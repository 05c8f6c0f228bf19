/*
 * Splits the published, homescreen-visible modules into pages of a fixed-size grid for a view
 * pager, each page being a GridView backed by a ModuleCellAdapter over one slice of the list. The
 * constructor first picks columns and minimum rows from screen width and orientation. It then fits
 * the item width to the container and chooses how many rows fit, which fixes both the item size
 * and PAGE_SIZE. getCount and instantiateItem both depend on PAGE_SIZE, which is final and set
 * once in the constructor. The filtered list is a new list built in the constructor, so later
 * changes to the passed-in list are not seen.
 */
package com.callavio.hotelclient.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.callavio.hotelclient.coredata.AppSettings;
import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.imgloader.Size;

import java.util.ArrayList;
import java.util.List;

public class HomescreenPageAdapter extends PagerAdapter {

	private Context mContext;
	private List<HotelModule> mData;
	private DataSource mDataSource;
	private AdapterView.OnItemClickListener mListener;
	
	private Size mGridDimens;
	private Size mItemSize;
	
	private final int PAGE_SIZE;

	private int langId;

	public HomescreenPageAdapter(Context context, DataSource dataSource, List<HotelModule> data,
			AppSettings prefs, Size containerSize,
			AdapterView.OnItemClickListener listener) {
		mContext = context;
		// Only modules that are both published and marked visible at the homescreen are paged; the
		// rest are dropped here.
		mData = new ArrayList<HotelModule>();
		for(HotelModule m : data)
			if(m.isPublished() && m.isVisibleAtHomescreen())
				mData.add(m);
		
		mDataSource = dataSource;
		mListener = listener;
		langId = prefs.getLanguageId();
	    
		mGridDimens = calculateGridDimensions();
	    
	    int Ncol = mGridDimens.width;
	    int Nrow_min = mGridDimens.height;
	   
	    // use size of container as a basic data to determine size of next item
	    float Witem = (float)containerSize.width / Ncol;
	    // Items are first assumed 1.2 times taller than wide. Example: a container of 720x1000
	    // with a 2x3 grid gives Witem 360 and Hitem 432, and 1000/432 truncates to 2 rows.
	    float Hitem = 1.2f * Witem;
	    
	    int Nrow =  (int)( (float)containerSize.height / Hitem);    
	    // With 2 rows against a minimum of 3, the else branch forces 3 rows and Hitem becomes
	    // 1000/3, about 333, so the item is 360x333 and PAGE_SIZE is 6. When enough rows fit, the
	    // height is instead stretched so those rows fill the container exactly.
	    if(Nrow >= Nrow_min) {
	    	// determine grid size according to screen height
	    	
	    	Hitem = (float)containerSize.height / Nrow;
	    } else {
	    	// fall back to the minimal number of rows
	    	
	    	Nrow = Nrow_min;
	    	Hitem = (float)containerSize.height / Nrow;
	    }
	    
	    
	    mItemSize = new Size(Math.round(Witem), Math.round(Hitem));	    
	    PAGE_SIZE = Nrow * Ncol;
	}

	/**
	 * Determine grid dim */
	private Size calculateGridDimensions() {
		boolean isPort = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		// Converts the width from pixels to dp; 1080 px at density 3 gives about 359.8 dp, which
		// falls into the smallest bucket.
		float Wdp = (dm.widthPixels - 0.5f) / dm.density;
		
		Size gridDimens = null;
		// Size holds columns as width and minimum rows as height; landscape always gets more
		// columns and fewer rows than portrait in the same bucket.
		if(Wdp > 700) { //if width more than 700dp
			gridDimens = isPort ? new Size(4, 4) : new Size(5, 3);
		} else if(Wdp > 500) { //if width more than 500dp
			gridDimens = isPort ? new Size(3, 3) : new Size(4, 2);
		} else {
			gridDimens = isPort ? new Size(2, 3) : new Size(3, 2);
		}
		return gridDimens;
	}

	public int getPageSize() {
		return PAGE_SIZE;
	}

	public List<HotelModule> getData() {
		return mData;
	}
	
	@Override
	public int getCount() {
		// Rounds up so a partial last page still counts: 13 modules with a PAGE_SIZE of 6 give 2
		// full pages plus 1, so 3.
		return (mData.size() / PAGE_SIZE) + ( (mData.size() % PAGE_SIZE > 0) ? 1 : 0);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are identified by the GridView itself, which instantiateItem returns as its key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		GridView grid = new GridView(mContext);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		grid.setLayoutParams(lp);
		grid.setNumColumns(mGridDimens.width);
		
		int from = position * PAGE_SIZE;
		// Clamped to the list size so the last page gets only the leftover modules, e.g. 12 to 13
		// for page 2 of 13 items.
		int to = Math.min(from + PAGE_SIZE, mData.size());

		// set adapter for grid to put HotelModule images
		ModuleCellAdapter adapter = new ModuleCellAdapter(mContext, mDataSource, mItemSize, langId,
				mData.subList(from, to));
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setAdapter(adapter);
		// All pages share the one click listener passed to the constructor, and the grid adapter
		// reports module ids as item ids.
		grid.setOnItemClickListener(mListener);

		container.addView(grid);
		return grid;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
