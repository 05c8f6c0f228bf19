/*
 * Shows one image item of the current module with a title and a description panel that slides over
 * the image or out of view, plus a tap-to-toggle full-screen mode. On resume it registers as a
 * DataSource delegate and asks for the module's items. onItemSelected passes the image items to
 * CheckAndLoadImageItemTask, whose result becomes mImageItem and is drawn by populateUIwithData
 * after a short delay. Package-load callbacks decide whether the module was deleted (finish),
 * changed (select again) or only had its language list changed (redraw). The full-screen flag, the
 * panel's collapsed flag and its measured height are shared by the toggle, layout and animation
 * methods.
 */
package com.callavio.hotelclient;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.coredata.task.CheckAndLoadImageItemTask;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.LanguageItemDescription;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.model.ModuleItemImage;
import com.callavio.hotelclient.transfer.json.GetCompressedPackageResponse;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.widgets.GalleryPageView;
import com.callavio.widgets.ScaledImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageContainerActivity extends BaseModuleActivity implements DataSource.DataSourceDelegate {

	/**
	 * Current image item. It is null until the load task returns one, and getItemToShareAsJSON and
	 * populateUIwithData skip it while null.
	 */
	ModuleItemImage mImageItem;
	/**
	 * Becomes true after the first successful draw; until then single taps do not toggle full
	 * screen.
	 */
	private boolean wasLoaded = false;
	private boolean configWasChanged = false;
	private boolean isFullScreen = false;
	private int mScreenWidth;
	private GalleryPageView mImageView;
	private View mDescriptionContainer;
	private View mDescriptionButton;
	private TextView mDescriptionText;
	private TextView mTitleText;
	/**
	 * Height of the scroll view holding the description, measured on layout. 0 means not measured
	 * yet, and moveLongDescriptionOut does nothing while it is 0.
	 */
	private int mDescriptionContainerHeight = 0;
	private boolean isDescriptionCollapsed = true;
	/**
	 * Time in milliseconds when Back last left full screen; onBackPressed ignores a Back that
	 * follows within 600 ms of it.
	 */
	private long mOutFullScreenStartTime;

	public ImageContainerActivity() {
		super(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_container);

		mImageView = (GalleryPageView) findViewById(R.id.gallery_big_image);
		mDescriptionContainer = findViewById(R.id.gallery_description_container);
		mDescriptionButton = findViewById(R.id.gallery_description_button);
		mDescriptionText = (TextView) findViewById(R.id.gallery_description);
		mTitleText = (TextView) findViewById(R.id.gallery_title);
		
		// A touch listener rather than a click listener: it consumes every event and acts on
		// ACTION_UP.
		mDescriptionButton.setOnTouchListener(mDescrBtnTouchListener);
		
		initConfigDependantValues(getResources().getConfiguration());

		mImageView.setOnTapListener(new ScaledImageView.OnTapListener() {
			@Override
			public void onSingleTap(View v) {
				if(wasLoaded) toggleFullScreenMode();
			}

			@Override
			public void onDoubleTap(View v) { }
		});

		((ViewGroup)mDescriptionContainer.getParent()).getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The first layout only records the height. Any later change, for example
						// after rotation or leaving full screen, stores the new height and
						// repositions the panel, so a collapsed panel is pushed down by the new
						// amount.
						int newH = ((ScrollView) mDescriptionText.getParent()).getHeight();
						if (mDescriptionContainerHeight == 0) {
							mDescriptionContainerHeight = newH;
						}
						else if (newH != mDescriptionContainerHeight) {
							mDescriptionContainerHeight = newH;
							configWasChanged = false;
							refreshDescriptionShowAfterConfigChange();
						}
					}
				});
	}
	
	/**
	 * Keeps mScreenWidth equal to the current display width in pixels; onConfigurationChanged
	 * calls this again after a configuration change.
	 */
	private void initConfigDependantValues(Configuration config) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int w = dm.widthPixels;
		if (w != mScreenWidth) {
			mScreenWidth = w;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initConfigDependantValues(newConfig);
		configWasChanged = true;
	}

	@Override
	public boolean isMultiPane() {
		// Counts as multi-pane only in landscape.
		return isMultiPaneAllowed()
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	@Override
	public boolean isMultiPaneAllowed() {
		return true;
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
		return mImageItem != null ? mImageItem.toJson() : null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Aborts any pending database selection before starting a new one for this module, so rows
		// from an older query do not arrive after this one.
		mDataSource.abortSelectingDataFromDB();
		mDataSource.addDelegate(this);
		// Results come back through onItemSelected. The delegate added above is removed in
		// onPause, so callbacks stop while paused.
		mDataSource.selectItemsAsync(getModuleId(), true);
		// Leaves the activity out of full screen with the action bar and panels shown, whatever
		// state it was in before pausing.
		forceExitFullScreen();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mDataSource.removeDelegate(this);
	}

	@Override
	public void onBackPressed() {
		// Back first leaves full screen, and finishing then needs at least 600 ms since that exit,
		// so a quick double press does not close the activity. mOutFullScreenStartTime starts at
		// 0, so the first Back outside full screen finishes at once.
		if(isFullScreen){
			toggleFullScreenMode();
			mOutFullScreenStartTime = System.currentTimeMillis();
		}
		else if(System.currentTimeMillis() - mOutFullScreenStartTime >= 600) {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_gallery, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flResult = true;
		switch(item.getItemId()) {
		case R.id.action_update:
			if(mDataSource != null && mHotelBasicInfo != null) {
				// Starts a package download with the stored hotel info, then still passes the item
				// on to the base class.
				mDataSource.loadPackage(mHotelBasicInfo, getAppSettings());
			}
			flResult = super.onOptionsItemSelected(item);
			break;
		case R.id.action_settings:
			Intent i = new Intent(this, SettingsActivity.class);
			// Request code 101 is matched in onActivityResult, which redraws when settings report
			// a change.
			startActivityForResult(i, 101);
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			flResult = super.onOptionsItemSelected(item);
			break;
		}
		return flResult;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 101:
			if (resultCode == RESULT_OK 
					&& data != null
					&& data.getBooleanExtra("was_changed", false)) {
				populateUIwithData();
			}
			break;
		default: break;
		}
	}
	
	private void populateUIwithDataDelayed() {
		// Waits 250 ms on the decor view before drawing.
		getWindow().getDecorView().postDelayed(new Runnable() {
			@Override
			public void run() {
				populateUIwithData();
			}
		}, 250);
	}

	private void populateUIwithData() {
		// A draw in full screen first leaves it, then retries after 500 ms; by then isFullScreen
		// is false and the else branch runs.
		if (isFullScreen) {
			toggleFullScreenMode();
			getWindow().getDecorView().postDelayed(new Runnable() {
				@Override
				public void run() {
					populateUIwithData();
				}
			}, 500);
		} 
		else if (mImageItem != null) {
			// Setting the language picks which text getUsedLanguageable returns for the
			// description below.
			mImageItem.setLanguage(getAppSettings().getLanguageId());
			mImageView.setData(mImageItem.getImage());
			
			populateDescriptionForCurrentItem();
			
			// From here on, single taps may toggle full screen.
			wasLoaded = true;
		}
	}

	private void toggleFullScreenMode() {
		// Entering hides the title and description parents (INVISIBLE keeps their space), swaps
		// the window flags, hides the action bar and dims the system bars. Leaving reverses each
		// step.
		if(!isFullScreen) {
			((ViewGroup) mTitleText.getParent()).setVisibility(View.INVISIBLE);
			((ViewGroup) mDescriptionContainer.getParent()).setVisibility(View.INVISIBLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getActionBar().hide();
			goLowProfile();
			
			isFullScreen = true;
		}
		else {
			((ViewGroup) mTitleText.getParent()).setVisibility(View.VISIBLE);
			((ViewGroup) mDescriptionContainer.getParent()).setVisibility(View.VISIBLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActionBar().show();
			exitLowProfile();
			
			// An open description is collapsed at once, with no animation, when leaving full
			// screen.
			if (!isDescriptionCollapsed) {
				moveLongDescriptionOut(0);
			}
			isFullScreen = false;
		}
		// The layout request lets the global layout listener measure the description height again
		// after the bars change.
		configWasChanged = true;
		getWindow().getDecorView().requestLayout();
	}
	
	private void goLowProfile() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
	
	private void exitLowProfile() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}
	
	private void forceExitFullScreen() {
		// Toggles into full screen first if needed, so the final toggle always runs the leaving
		// branch. From either state the result is isFullScreen false with the UI restored.
		if (!isFullScreen) {
			toggleFullScreenMode();
		}
		toggleFullScreenMode();
	}
	
	/**
	 * Needs mImageItem to be non-null; populateUIwithData checks this before calling. The panel is
	 * hidden when there is no text, and new text starts collapsed with no animation.
	 */
	public void populateDescriptionForCurrentItem() {
		String text = null;
		String strTitle = null;
		if (mImageItem.getUsedLanguageable() != null) {
			strTitle = ((LanguageItemDescription) mImageItem.getUsedLanguageable()).getName();
			text = ((LanguageItemDescription) mImageItem.getUsedLanguageable()).getDescription();
		}
		mDescriptionContainer.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		if(!TextUtils.isEmpty(text)) {
			mDescriptionText.setText(text);
			moveLongDescriptionOut(0);
		}
		mTitleText.setVisibility(TextUtils.isEmpty(strTitle) ? View.GONE : View.VISIBLE);
		mTitleText.setText(strTitle);
	}
	
	private void refreshDescriptionShowAfterConfigChange() {
		// Only a shown panel is moved: a collapsed one is pushed down by the new height, and an
		// open one goes back to offset 0.
		if (mDescriptionContainer.getVisibility() == View.VISIBLE) {
			if (isDescriptionCollapsed) {
				moveLongDescriptionOut(0);
			}
			else {
				mDescriptionContainer.setTranslationY(0);
			}
		}
	}
	
	/**
	 * Slides the panel down by the measured scroll view height; for example, a height of 300 px
	 * gives translationY 300. The hardware layer lasts only for the animation, and background
	 * level 0 on the button marks the collapsed state. With height 0 neither the panel nor
	 * isDescriptionCollapsed changes.
	 */
	private void moveLongDescriptionOut(long duration) {
		if(mDescriptionContainerHeight > 0) {
			mDescriptionContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			mDescriptionContainer
					.animate()
					.translationY(mDescriptionContainerHeight)
					.setDuration(duration)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mDescriptionContainer.setLayerType(View.LAYER_TYPE_NONE, null);
							mDescriptionButton.getBackground().setLevel(0);
						}
					});
			isDescriptionCollapsed = true;
		}
	}
	
	/**
	 * Slides the panel back to offset 0 and sets the button background level to 1 when done.
	 * Unlike moveLongDescriptionOut, it needs no measured height.
	 */
	private void moveLongDescriptionIn(long duration) {
		mDescriptionContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		mDescriptionContainer
				.animate()
				.translationY(0)
				.setDuration(duration)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mDescriptionContainer.setLayerType(View.LAYER_TYPE_NONE, null);
						mDescriptionButton.getBackground().setLevel(1);
					}
				});
		isDescriptionCollapsed = false;
	}
	
	private View.OnTouchListener mDescrBtnTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Masking removes the pointer index bits before the action is compared.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				// Each finger lift flips the panel with a 400 ms animation.
				if (isDescriptionCollapsed) {
					moveLongDescriptionIn(400);
				}
				else {
					moveLongDescriptionOut(400);
				}
				break;
			}
			return true;
		}
	};

	@Override
	public void onStartRequestingForPackage() {
		updateLoadProgressVisibility();
	}

	@Override
	public void onPackageReady(GetCompressedPackageResponse packageData, boolean isLoadStarted) {
		AppUtils.logInfo("ImageContainerActivity: onPackageReady(). Version = " + packageData.getContentVersion());
		// Passes the package data, and whether loading already started, to UpdateDialogActivity,
		// which decides whether to launch.
		UpdateDialogActivity.tryLaunchActivity(this, packageData, isLoadStarted);
	}

	@Override
	public void onStartLoadingPackage() {
		updateLoadProgressVisibility();
	}

	@Override
	public void onLoadingProgressEx(int stage, int progress, int nSuccessLoadedItems, int totalItems) {
		// empty
	}

	@Override
	public void onStartPackageDataProcessing() {
		// empty
	}

	@Override
	public boolean onLoadPackageSucceeded(List<Map<String, long[]>> idMapsList, boolean languageListChanged) {
		boolean flNeedUpdate = super.onLoadPackageSucceeded(idMapsList, languageListChanged);
		boolean flDeleted = false;
		// Keys are checked in this order for each map. "mod_del" and "mod_upd" carry a module id
		// at index 0. "item_del" and "item_upd" carry the item id at index 0 and its module type
		// id at index 1. A missing or too short array is skipped by the empty catch blocks.
		for (Map<String, long[]> map : idMapsList) {
			if (map.containsKey("mod_del")) {
				try {
					if (map.get("mod_del")[0] == getModuleId()) {
						AppUtils.logInfo("Callback for data load: this module was deleted - " + getModuleId());
						flDeleted = true;
					}
				} catch (Exception e) { }
			}
			else if (map.containsKey("mod_upd")) {
				try {
					if (map.get("mod_upd")[0] == getModuleId()) {
						AppUtils.logInfo("Callback for data load: this module was updated - " + getModuleId());
						flNeedUpdate = true;
					}
				} catch (Exception e) { }
			}
			else if (map.containsKey("item_del") || map.containsKey("item_upd")) {
				try {
					long[] ids = map.containsKey("item_del") ? map.get("item_del") : map.get("item_upd");
					// Item changes are matched by module type, not module id, so a change to any
					// item of the same type triggers a new selection.
					if (ids[1] == getModuleTypeId()) {
						AppUtils.logInfo("Callback for data load: this item was deleted or updated - typeId="
										+ ids[1]
										+ ";  itemId="
										+ ids[0]);
						flNeedUpdate = true;
					}
				} catch (Exception e) { }
			}
		}
		
		// Deletion wins over an update, and an update wins over a language-only change. Only the
		// language case redraws without querying again.
		if(flDeleted) {
			finish();
		}
		else if(flNeedUpdate) {
			mDataSource.selectItemsAsync(getModuleId(), true);
		}
		else if(languageListChanged) {
			AppUtils.logDebug(getClass().getSimpleName() 
					+ " - refresh content because contene language list was changed. New langId=" 
					+ getAppSettings().getLanguageId());
			populateUIwithDataDelayed();
		}
		
		// Returns whether a new selection was needed, including the base class's own answer.
		return flNeedUpdate;
	}

	@Override
	public void onLoadPackageFailure(String errorMessage) {
		updateLoadProgressVisibility();
	}

	@Override
	public void onModulesSelected(List<HotelModule> modules, long moduleIdToSelect) {
		// nothing to handle
	}

	@Override
	public void onItemSelected(List<ModuleItemBasic> items, List<HotelModule> modulesDependFrom) {
		super.onItemSelected(items, modulesDependFrom);
		// A null list means there is nothing to show; the base class has already seen the call.
		if (items == null) {
			return;
		}
		List<ModuleItemImage> mItems = new ArrayList<ModuleItemImage>();
		for (ModuleItemBasic item : items) {
			if (item instanceof ModuleItemImage) {
				mItems.add((ModuleItemImage) item);
			}
		}
		ModuleItemImage[] itemArray = new ModuleItemImage[mItems.size()];
		mItems.toArray(itemArray);
		// With no image items no task starts, so the loading and no-content views stay as they
		// are.
		if(mItems.size() > 0) {
			CheckAndLoadImageItemTask task = new CheckAndLoadImageItemTask(
					mDataSource,
					new CheckAndLoadImageItemTask.OnCheckAndLoadImageItemListener() {
						@Override
						public void onPreExecute() {
							findViewById(R.id.gallery_no_content).setVisibility(View.GONE);
							((ViewGroup)findViewById(R.id.gallery_loading_content).getParent()).setVisibility(View.VISIBLE);
						}

						@Override
						public void onPostExecute(ModuleItemImage result) {
							((ViewGroup)findViewById(R.id.gallery_loading_content).getParent()).setVisibility(View.GONE);
							// A null result shows the no-content view and hides the image view.
							findViewById(R.id.gallery_no_content).setVisibility(result != null ? View.GONE : View.VISIBLE);
							mImageView.setVisibility(result == null ? View.GONE : View.VISIBLE);
							mImageItem = result;
							// Keeps the panel hidden until the delayed draw refills it. When there
							// is an item, that draw sets the panel to VISIBLE or GONE.
							mDescriptionContainer.setVisibility(View.INVISIBLE);
							populateUIwithDataDelayed();
						}
						
						@Override
						public void onCancelled(ModuleItemImage result) {
							// no actions here 
						}
						
					});
			task.execute(itemArray);
		}
	}

}
