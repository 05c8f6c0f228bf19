/*
 * Pages through full-screen photos in a ViewPager, creating one GalleryPageView per image on
 * demand and keeping every live page in a list. Through that list, setPrimaryItem marks only the
 * current page as primary and reloads its image if it has no decoded bitmap. onPageSelected resets
 * the zoom of all live pages. destroyItem removes and releases a page when the pager drops it.
 */
package com.callavio.hotelclient.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.callavio.hotelclient.coredata.AppSettings;
import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.model.ModuleItemImage;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.widgets.GalleryPageView;
import com.callavio.widgets.ScaledImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Контейнер страниц с полноэкранными фотографиями
 */
public class GalleryPageAdapter extends PagerAdapter {

	private Activity mContext;
	private DataSource mDataSource;

	private ViewPager mPager;

	private View.OnClickListener mListener;
	
	private List<ModuleItemImage> mData;
	/**
	 * Pages that have been instantiated and not yet destroyed.
	 */
	private List<GalleryPageView> mPages;

	public GalleryPageAdapter(Activity context, 
			ViewPager pager,
			DataSource dataSource,
			List<ModuleItemImage> data,
			AppSettings appSettings,
			View.OnClickListener tapListener) {
		mContext = context;

		mPager = pager;
		mDataSource = dataSource;

		mListener = tapListener;
		mData = data;
		mPages = new ArrayList<GalleryPageView>();
	}

	public List<ModuleItemImage> getData() {
		return mData;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page view itself is the key object returned from instantiateItem.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final ModuleItemImage item = mData.get(position);

		GalleryPageView vPage =  new GalleryPageView(mContext, item.getImage());

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		vPage.setLayoutParams(lp);
		// Single taps go to the listener given to the constructor, if any; double taps do nothing
		// here.
		vPage.setOnTapListener(new ScaledImageView.OnTapListener() {
			@Override
			public void onSingleTap(View v) {
				if(mListener != null)
					mListener.onClick(v);
			}
			@Override
			public void onDoubleTap(View v) {
			}
		});

		vPage.setOnGalleryPageViewListener(new GalleryPageView.OnGalleryPageViewListener() {
			@Override
			public void onOutOfMemory() {
			}
		});

		AppUtils.logInfo("Instantiate page for " + vPage.getData().getMetaName() + ";  pos=" + position);
		// Tracked so that later calls can reach every live page.
		mPages.add(vPage);
		container.addView(vPage);
		return vPage;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);

		for(GalleryPageView page : mPages) {
			page.setPrimary(false);
		}
		((GalleryPageView)object).setPrimary(true);

		// A current page without a decoded bitmap reloads its image, so the page being shown
		// always has its image requested.
		if(((GalleryPageView)object).getDecodedBitmap() == null) {
			AppUtils.logDebug("setPrimaryItem - " + position + "  (reload)");
			((GalleryPageView)object).reloadImage();
		}
		else {
			AppUtils.logDebug("setPrimaryItem - " + position + "  (good)");
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
		GalleryPageView page = (GalleryPageView)object;
		AppUtils.logInfo("Destroy page for " + page.getData().getMetaName() + ";  pos=" + position);

		mPages.remove(page);
		page.release();
	}

	/**
	 * This is not a PagerAdapter callback, so the pager's owner must call it on page changes. It
	 * resets the zoom of every live page, not just the selected one.
	 */
	public void onPageSelected(int position) {
		for(GalleryPageView page : mPages) {
			page.resetScaleToCurrentType();
		}
	}
}
