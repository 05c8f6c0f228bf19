package com.callavio.hotelclient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import com.callavio.hotelclient.adapter.GalleryPageAdapter;
import com.callavio.hotelclient.adapter.GalleryPreviewAdapter;
import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.LanguageItemDescription;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.model.ModuleItemImage;
import com.callavio.hotelinpocket_megapolis.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Gallery module (type 8): the module's images one per page, with the title and description of
 * the current one and a strip of thumbnails. A tap on a picture slides the description out or
 * back in; a tap on a thumbnail shows its page.
 */
public class GalleryActivity extends BaseModuleActivity implements DataSource.DataSourceDelegate {

	private ViewPager mPager;
	private Gallery mPreviews;
	private TextView mTitleText;
	private View mDescriptionContainer;
	private TextView mDescriptionText;
	private GalleryPageAdapter mPageAdapter;
	private GalleryPreviewAdapter mPreviewAdapter;
	private boolean isDescriptionCollapsed = false;
	/**
	 * Id of the image shown; its page is shown again after a reselect or recreation. -1 shows the
	 * first image.
	 */
	private long mCurrentItemId = -1;

	public GalleryActivity() {
		super(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);

		mPager = (ViewPager) findViewById(R.id.gallery_pager);
		mPreviews = (Gallery) findViewById(R.id.gallery_previews);
		mTitleText = (TextView) findViewById(R.id.gallery_title);
		mDescriptionContainer = findViewById(R.id.gallery_description_container);
		mDescriptionText = (TextView) findViewById(R.id.gallery_description);
		mDescriptionText.setMovementMethod(new ScrollingMovementMethod());

		if (savedInstanceState != null) {
			mCurrentItemId = savedInstanceState.getLong("gallery_item_id", -1);
		}

		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		mPreviews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mPager.setCurrentItem(position, true);
			}
		});
		updateLoadProgressVisibility();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mDataSource.abortSelectingDataFromDB();
		mDataSource.addDelegate(this);
		// Selected once; package changes reselect in onLoadPackageSucceeded.
		if (mPageAdapter == null) {
			mDataSource.selectItemsAsync(getModuleId(), true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mDataSource.removeDelegate(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("gallery_item_id", mCurrentItemId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_gallery, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 101 && resultCode == RESULT_OK && data != null
				&& data.getBooleanExtra(SettingsActivity.RESULT_SETTINGS_CHANGED, false)) {
			populateDescription();
		}
	}

	@Override
	public boolean isMultiPane() {
		return false;
	}

	@Override
	public boolean isMultiPaneAllowed() {
		return false;
	}

	@Override
	public boolean isSharingFromActivityAllowed() {
		return true;
	}

	@Override
	public boolean isActionUpdateAllowed() {
		return true;
	}

	@Override
	protected String getItemToShareAsJSON() {
		ModuleItemImage item = getCurrentItem();
		return item != null ? item.toJson() : null;
	}

	private ModuleItemImage getCurrentItem() {
		if (mPageAdapter == null || mPageAdapter.getCount() == 0) {
			return null;
		}
		return mPageAdapter.getData().get(mPager.getCurrentItem());
	}

	/**
	 * Called for every page change: resets the zoom of the pages, marks the thumbnail and shows
	 * the page's texts.
	 */
	private void showPage(int position) {
		mPageAdapter.onPageSelected(position);
		mPreviewAdapter.setSelection(position);
		mPreviews.setSelection(position);
		mCurrentItemId = mPageAdapter.getData().get(position).getId();
		populateDescription();
	}

	/**
	 * Title and description of the current image in the current language; each is hidden when
	 * empty.
	 */
	private void populateDescription() {
		ModuleItemImage item = getCurrentItem();
		String title = null;
		String text = null;
		if (item != null) {
			item.setLanguage(getAppSettings().getLanguageId());
			if (item.getUsedLanguageable() != null) {
				title = ((LanguageItemDescription) item.getUsedLanguageable()).getName();
				text = ((LanguageItemDescription) item.getUsedLanguageable()).getDescription();
			}
		}
		mTitleText.setText(title);
		mTitleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		mDescriptionText.setText(text);
		mDescriptionText.scrollTo(0, 0);
		mDescriptionContainer.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Slides a shown description out below the picture's bottom edge, or back, in 400 ms. It moves
	 * by the picture area's height, so it stays out for a longer description on the next page.
	 */
	private View.OnClickListener mPageTapListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mDescriptionContainer.getVisibility() != View.VISIBLE) {
				return;
			}
			isDescriptionCollapsed = !isDescriptionCollapsed;
			mDescriptionContainer.animate()
					.translationY(isDescriptionCollapsed ? ((View) mDescriptionContainer.getParent()).getHeight() : 0)
					.setDuration(400);
		}
	};

	@Override
	public boolean onLoadPackageSucceeded(List<Map<String, long[]>> idMapsList, boolean languageListChanged) {
		boolean flNeedUpdate = super.onLoadPackageSucceeded(idMapsList, languageListChanged);
		boolean flDeleted = false;
		// "mod_*" arrays hold the module id at index 0, "item_*" arrays the item id at 0 and the
		// type id at 1.
		for (Map<String, long[]> map : idMapsList) {
			try {
				if (map.containsKey("mod_del")) {
					flDeleted |= map.get("mod_del")[0] == getModuleId();
				}
				else if (map.containsKey("mod_upd")) {
					flNeedUpdate |= map.get("mod_upd")[0] == getModuleId();
				}
				else if (map.containsKey("item_del") || map.containsKey("item_upd")) {
					long[] ids = map.containsKey("item_del") ? map.get("item_del") : map.get("item_upd");
					flNeedUpdate |= ids[1] == getModuleTypeId();
				}
			} catch (Exception e) { }
		}

		if (flDeleted) {
			finish();
		}
		else if (flNeedUpdate) {
			mDataSource.selectItemsAsync(getModuleId(), true);
		}
		else if (languageListChanged) {
			populateDescription();
		}
		return flNeedUpdate;
	}

	@Override
	public void onItemSelected(List<ModuleItemBasic> items, List<HotelModule> modulesDependFrom) {
		super.onItemSelected(items, modulesDependFrom);
		List<ModuleItemImage> images = new ArrayList<ModuleItemImage>();
		if (items != null) {
			for (ModuleItemBasic item : items) {
				if (item instanceof ModuleItemImage) {
					images.add((ModuleItemImage) item);
				}
			}
		}
		ModuleItemImage.orderItemsImageById(images);

		findViewById(R.id.gallery_loading_content).setVisibility(View.GONE);
		findViewById(R.id.gallery_no_content).setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);

		mPageAdapter = new GalleryPageAdapter(this, mPager, mDataSource, images, getAppSettings(), mPageTapListener);
		mPreviewAdapter = new GalleryPreviewAdapter(this, images, mDataSource.getImageLoader());
		mPreviews.setAdapter(mPreviewAdapter);
		if (images.isEmpty()) {
			// The page adapter cannot be primary with no page, so the pager gets none.
			mPager.setAdapter(null);
			mCurrentItemId = -1;
			populateDescription();
			return;
		}
		mPager.setAdapter(mPageAdapter);

		int position = 0;
		for (int i = 0; i < images.size(); i++) {
			if (images.get(i).getId() == mCurrentItemId) {
				position = i;
			}
		}
		mPager.setCurrentItem(position, false);
		showPage(position);
	}
}
