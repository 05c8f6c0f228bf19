/*
 * Shows one hotel's info screen: a logo, the name, a description that switches between short and
 * full text, contact rows (web, email, phone, social accounts, address) and a large picture.
 * onCreate binds views and listeners and takes the name and logo from the hotel's basic info.
 * While the screen is resumed it is a DataSource delegate: it asks for the module's items, and
 * onItemSelected stores the first ModuleItemInfo and runs refreshContentWithNewSettings, which
 * extracts assets and texts, resizes the picture and fills the views. Package-load callbacks drive
 * the progress indicator and either reselect items or finish the screen when the module is
 * deleted.
 */
package com.callavio.hotelclient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.LanguageItemAddressable;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.model.ModuleItemInfo;
import com.callavio.hotelclient.transfer.json.GetCompressedPackageResponse;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;
import com.callavio.imgloader.ImageAsset;
import com.callavio.imgloader.ImageWorker;
import com.callavio.imgloader.Size;
import com.callavio.widgets.AnimatedSwitchedTextView;
import com.callavio.widgets.LetterSpacingTextView;

import java.util.List;
import java.util.Map;

public class InfoActivity extends BaseModuleActivity implements DataSource.DataSourceDelegate{

	/**
	 * Null until the first onItemSelected; refreshContentWithNewSettings then swaps null for an
	 * empty ModuleItemInfo, so populateInfoData and tryResizeWidgets can read it.
	 */
	private ModuleItemInfo mItemInfo;

	/**
	 * First asset of type "image" from the last extractAssets call, or null; only it drives the
	 * big picture and its resize.
	 */
	private ImageAsset mAssetBig;	
	/**
	 * Set in onCreate from a database lookup, then replaced by any "imageLogo" asset the item
	 * carries.
	 */
	private ImageAsset mHotelLogo;
	
	/**
	 * Decoded in onCreate only when the database returned no logo asset; shown by populateInfoData
	 * when mHotelLogo is still null.
	 */
	private Bitmap mHipLogoBitmap;
	
	/**
	 * These four texts start empty, and extractLanguageData resets them to empty before each fill.
	 */
	private String mStrName = "";
	private String mStrShortDescr = "";
	private String mStrDescription = "";
	private String mStrAddress = "";
	/**
	 * Kept across refreshes, so populateInfoData shows the same short or full text the user last
	 * chose.
	 */
	private boolean isDescriptionExpanded = false;

	private View mRootView;
	private ImageView mImgLogo;
	private LetterSpacingTextView mTxtName;
	private AnimatedSwitchedTextView mTxtDescription;
	private View mExpander;
	private View mExpanderBadge;
	
	private View mWebContainer;
	private TextView mTxtWeb;
	private ImageView mImgWebBadge;
	private View mEmailContainer;
	private TextView mTxtEmail;
	private ImageView mImgEmailBadge;
	private View mCallContainer;
	private TextView mTxtCall;
	private ImageView mImgCallBadge;
	private View mFacebookContainer;
	private TextView mTxtFacebook;
	private ImageView mImgFacebookBadge;
	private View mTwitterContainer;
	private TextView mTxtTwitter;
	private ImageView mImgTwitterBadge;
	private View mAdvisorContainer;
	private TextView mTxtAdvisor;
	private ImageView mImgAdvisorBadge;
	private View mAddressContainer;
	private TextView mTxtAddress;
	private ImageView mImgAddressBadge;
	
	
	private ImageView mImgBigPic;
	private ProgressBar mProgressBigPic;

	
	/**
	 * Shared by the description text and the expander, so a tap on either switches between short
	 * and full text.
	 */
	private View.OnClickListener descriptionToggleListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String newDescription = isDescriptionExpanded? mStrShortDescr:mStrDescription;
			// Returns when the target text is empty, so the flag never points at missing text.
			if(TextUtils.isEmpty(newDescription)){
				return;
			}
			// Flag and badge change only when the widget reports that it accepted the new text;
			// badge level 1 means expanded and 0 means collapsed.
			if(mTxtDescription.setTextWithAnimation(newDescription)){
				isDescriptionExpanded = !isDescriptionExpanded;
				mExpanderBadge.getBackground().setLevel( isDescriptionExpanded? 1:0);
			}
		}
	};
	
	/**
	 * One listener for every contact row and badge, dispatched by view id; the intent action
	 * defaults to ACTION_VIEW and the URI stays null when nothing applies.
	 */
	private View.OnClickListener accountClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try{
				Uri uri = null;
				String action = Intent.ACTION_VIEW;
				switch(v.getId()){
				case R.id.info_web_badge:
					uri = Uri.parse(mItemInfo.getWebsite());
					break;
				case R.id.info_email_badge:
					// The email badge only forwards a click to the email text, which enters this
					// listener again with info_email and builds the mailto intent there.
					mTxtEmail.performClick();
					break;
				case R.id.info_email:
					uri = Uri.parse("mailto:" + mItemInfo.getEmail());
					action = Intent.ACTION_SENDTO;
					break;
				case R.id.info_call_badge:
				case R.id.info_phone:
					// A dial intent is built only when the number is both valid and callable;
					// otherwise uri stays null and no activity starts.
					if(mItemInfo.getPhoneNumber().isValid() && mItemInfo.getPhoneNumber().isCallable){
						uri = Uri.parse("tel:" + mItemInfo.getPhoneNumber().number);
						action = Intent.ACTION_CALL;
					}
					break;
				case R.id.info_facebook_badge:
				case R.id.info_facebook:
					uri = Uri.parse(mItemInfo.getFacebookAccount());
					break;
				case R.id.info_twitter_badge:
				case R.id.info_twitter:
					uri = Uri.parse(mItemInfo.getTwitterAccount());
					break;
				case R.id.info_advisor_badge:
				case R.id.info_advisor:
					uri = Uri.parse(mItemInfo.getTripAdvisorAccount());
					break;	
				}
				if(uri != null){
					startActivity(new Intent(action, uri));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	
	public InfoActivity() {
		super(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_info);
		
		mRootView = findViewById(R.id.info_root);
	
		mImgLogo = (ImageView) findViewById(R.id.info_logo);
		mTxtName = (LetterSpacingTextView) findViewById(R.id.info_name);
		mExpander = findViewById(R.id.info_description_expander);
		mExpanderBadge = findViewById(R.id.info_description_expander_badge);
		mTxtDescription = (AnimatedSwitchedTextView) findViewById(R.id.info_description);
		
		mWebContainer = findViewById(R.id.info_web_container);
		mTxtWeb = (TextView) findViewById(R.id.info_web);
		mImgWebBadge = (ImageView) findViewById(R.id.info_web_badge);
		mEmailContainer = findViewById(R.id.info_email_container);
		mTxtEmail = (TextView) findViewById(R.id.info_email);
		mImgEmailBadge = (ImageView) findViewById(R.id.info_email_badge);
		mCallContainer = findViewById(R.id.info_phone_container);
		mTxtCall = (TextView) findViewById(R.id.info_phone);
		mImgCallBadge = (ImageView) findViewById(R.id.info_call_badge);
		mFacebookContainer = findViewById(R.id.info_facebook_container);
		mTxtFacebook = (TextView) findViewById(R.id.info_facebook);
		mImgFacebookBadge = (ImageView) findViewById(R.id.info_facebook_badge);
		mTwitterContainer = findViewById(R.id.info_twitter_container);
		mTxtTwitter = (TextView) findViewById(R.id.info_twitter);
		mImgTwitterBadge = (ImageView) findViewById(R.id.info_twitter_badge);
		mAdvisorContainer = findViewById(R.id.info_advisor_container);
		mTxtAdvisor = (TextView) findViewById(R.id.info_advisor);
		mImgAdvisorBadge = (ImageView) findViewById(R.id.info_advisor_badge);
		mAddressContainer = findViewById(R.id.info_address_container);
		mTxtAddress = (TextView) findViewById(R.id.info_address);
		mImgAddressBadge = (ImageView) findViewById(R.id.info_address_badge);
		
		mImgBigPic = (ImageView) findViewById(R.id.info_image);
		mProgressBigPic = (ProgressBar) findViewById(R.id.info_image_progress);


		mTxtDescription.setOnClickListener(descriptionToggleListener);
		mExpander.setOnClickListener(descriptionToggleListener);
		
		// Cancels any database selection that is still pending before this screen issues its own
		// in onResume.
		mDataSource = DataSource.getInstance(this);
		mDataSource.abortSelectingDataFromDB();
		
		// Looks up the logo asset by the external form of the hotel's logo URL; null when the
		// hotel has no logo URL or the lookup finds nothing.
		mHotelLogo = (mHotelBasicInfo.getHotelLogo() != null)? mDataSource.getDatabase().selectAsset(mHotelBasicInfo.getHotelLogo().toExternalForm()) : null;
		if(mHotelLogo == null){
			mHipLogoBitmap = ImageWorker.decodeBitmapFromResource(getResources(), R.drawable.hip_logo_big, new Size(0, 0));
		}
		mStrName = mHotelBasicInfo.getHotelName();
		
		mTxtEmail.setOnClickListener(accountClickListener);
		mTxtCall.setOnClickListener(accountClickListener);
		mTxtFacebook.setOnClickListener(accountClickListener);
		mTxtTwitter.setOnClickListener(accountClickListener);
		mTxtAdvisor.setOnClickListener(accountClickListener);
		
		mImgWebBadge.setOnClickListener(accountClickListener);
		mImgEmailBadge.setOnClickListener(accountClickListener);
		mImgCallBadge.setOnClickListener(accountClickListener);
		mImgFacebookBadge.setOnClickListener(accountClickListener);
		mImgTwitterBadge.setOnClickListener(accountClickListener);
		mImgAdvisorBadge.setOnClickListener(accountClickListener);
		
		updateLoadProgressVisibility();
		

		// View widths are zero before the first layout, so the picture resize waits for this
		// one-shot listener. It marks the layout done and removes itself; if the item has not
		// arrived yet, tryResizeWidgets returns, and onItemSelected retries later.
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				isLayoutInflated = true;
				tryResizeWidgets(false);
	            mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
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
		// Null before any item has been selected, so nothing can be shared yet.
		return mItemInfo != null? mItemInfo.toJson() : null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The delegate is registered here and removed in onPause, so data callbacks reach the
		// screen only while it is resumed; the results arrive in onItemSelected.
		mDataSource.abortSelectingDataFromDB();
		mDataSource.addDelegate(this);
		mDataSource.selectItemsAsync(getModuleId(), true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mDataSource.removeDelegate(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		getMenuInflater().inflate(R.menu.menu_info, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_settings:
			// Request code 101 is matched in onActivityResult to react to changed settings.
			startActivityForResult(new Intent(this, SettingsActivity.class), 101);
			break;
		// This case has no break, so it falls into default: the base class also handles the item
		// and its return value becomes the result.
		case R.id.action_update:
			if(mDataSource != null && mHotelBasicInfo != null){
				mDataSource.loadPackage(mHotelBasicInfo, getAppSettings());
			}
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode){
		case 101:
			// Only when settings report a change: the views are refilled at once from current
			// data, then items are selected again so texts are re-extracted.
			if(resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("was_changed", false)){
				populateInfoData();
				mDataSource.selectItemsAsync(getModuleId(), true);
			}
			break;
		}
	}
	
	/**
	 * Each field falls back on its own: the current language, then id 1, then the first entry. One
	 * field may therefore come from a different language than another. If the current language is
	 * absent, all four fields stay empty.
	 */
	private void extractLanguageData(List<LanguageItemAddressable> languages){
		// Lookups are for the app's current language, for id 1, and for the first entry, which is
		// null on an empty list.
		LanguageItemAddressable languageItem = LanguageItemAddressable.getLanguageAddressableForId(languages, getAppSettings().getLanguageId());
		LanguageItemAddressable languageItemEng = LanguageItemAddressable.getLanguageAddressableForId(languages, 1);
		LanguageItemAddressable languageItemFirst = languages.isEmpty()? null : languages.get(0);
		
		mStrName = "";
		mStrShortDescr = "";
		mStrDescription = "";
		mStrAddress = "";
		
		if(languageItem != null){
			mStrName = languageItem.getName();
			if(TextUtils.isEmpty(mStrName) && languageItemEng != null){
				mStrName = languageItemEng.getName();
			}
			if(TextUtils.isEmpty(mStrName) && languageItemFirst != null){
				mStrName = languageItemFirst.getName();
			}
		}
		
		if(languageItem != null){
			mStrShortDescr = languageItem.getShortDescription();
			if(TextUtils.isEmpty(mStrShortDescr) && languageItemEng != null){
				mStrShortDescr = languageItemEng.getShortDescription();
			}
			if(TextUtils.isEmpty(mStrShortDescr) && languageItemFirst != null){
				mStrShortDescr = languageItemFirst.getShortDescription();
			}
		}
		// The short text always ends in three dots: "Pool" becomes "Pool..." and "Pool." becomes
		// "Pool...".
		if(!TextUtils.isEmpty(mStrShortDescr))
			mStrShortDescr += mStrShortDescr.endsWith(".")? ".." : "...";
		
		if(languageItem != null){
			mStrDescription = languageItem.getDescription();
			if(TextUtils.isEmpty(mStrDescription) && languageItemEng != null){
				mStrDescription = languageItemEng.getDescription();
			}
			if(TextUtils.isEmpty(mStrDescription) && languageItemFirst != null){
				mStrDescription = languageItemFirst.getDescription();
			}
		}
		
		if(languageItem != null){
			mStrAddress = languageItem.getAddress();
			if(TextUtils.isEmpty(mStrAddress) && languageItemEng != null){
				mStrAddress = languageItemEng.getAddress();
			}
			if(TextUtils.isEmpty(mStrAddress) && languageItemFirst != null){
				mStrAddress = languageItemFirst.getAddress();
			}
		}
	}
	
	/**
	 * A null list returns early and keeps the previous assets; otherwise mAssetBig is cleared and
	 * rebuilt.
	 */
	private void extractAssets(List<ImageAsset> assets){
		if(assets == null){
			return;
		}
		mAssetBig = null;
		for(ImageAsset asset: assets){
			// Types other than "imageLogo" and "image" are ignored; the last logo asset wins and
			// the first image asset wins.
			if("imageLogo".equals(asset.getAssetType())){
				mHotelLogo = asset;
			}else if(mAssetBig == null && "image".equals(asset.getAssetType())){
				mAssetBig = asset;
			}
		}
	}
	
	private void populateInfoData(){
		// Screen width in pixels is the target width passed to the image loader, with height 0,
		// for both images.
		final int Wscr = getResources().getDisplayMetrics().widthPixels;
		
		//logo
		if(mHotelLogo != null){
			mDataSource.getImageLoader().loadImage(mHotelLogo, mImgLogo, new Size(Wscr, 0), null, false);
			mImgLogo.setVisibility(View.VISIBLE);
		}else{
			mImgLogo.setImageBitmap(mHipLogoBitmap);
		}
		
		//text content
		mTxtName.setText(mStrName.toUpperCase());
		mTxtName.setVisibility((TextUtils.isEmpty(mStrName)? View.GONE : View.VISIBLE));
		
		// With both texts the toggle state picks one and the expander shows. With one text it is
		// shown and the expander goes INVISIBLE, keeping its space. With neither, descrToShow
		// stays null and the description is GONE.
		String descrToShow = null;
		if(!TextUtils.isEmpty(mStrShortDescr) && !TextUtils.isEmpty(mStrDescription)){
			descrToShow = isDescriptionExpanded? mStrDescription : mStrShortDescr; 
			mExpander.setVisibility(View.VISIBLE);
			mExpanderBadge.getBackground().setLevel( isDescriptionExpanded? 1:0);
		}else if(!TextUtils.isEmpty(mStrShortDescr)){
			descrToShow = mStrShortDescr;
			mExpander.setVisibility(View.INVISIBLE);

		}else if(!TextUtils.isEmpty(mStrDescription)){
			descrToShow = mStrDescription;
			mExpander.setVisibility(View.INVISIBLE);
		}else{
			mExpander.setVisibility(View.INVISIBLE);
		}
		mTxtDescription.setText(descrToShow);
		mTxtDescription.setVisibility(descrToShow != null? View.VISIBLE: View.GONE);
		
		mTxtWeb.setText(mItemInfo.getWebsite());
		mWebContainer.setVisibility((TextUtils.isEmpty(mItemInfo.getWebsite())? View.GONE : View.VISIBLE));
		
		mTxtEmail.setText(mItemInfo.getEmail());
		mEmailContainer.setVisibility((TextUtils.isEmpty(mItemInfo.getEmail())? View.GONE : View.VISIBLE));
		
		// The phone row shows when the number is valid, and the call badge only when it is also
		// callable; the click listener checks both again.
		mTxtCall.setText(mItemInfo.getPhoneNumber().number);
		mCallContainer.setVisibility(mItemInfo.getPhoneNumber().isValid()? View.VISIBLE : View.GONE);
		mImgCallBadge.setVisibility(mItemInfo.getPhoneNumber().isCallable? View.VISIBLE : View.GONE);

		// Social rows are labelled with the hotel name when there is one, else the raw account
		// string; their visibility depends only on the account.
		mTxtFacebook.setText(!TextUtils.isEmpty(mStrName)? mStrName : mItemInfo.getFacebookAccount());
		mFacebookContainer.setVisibility((TextUtils.isEmpty(mItemInfo.getFacebookAccount())? View.GONE : View.VISIBLE));
		
		mTxtTwitter.setText(!TextUtils.isEmpty(mStrName)? mStrName : mItemInfo.getTwitterAccount());
		mTwitterContainer.setVisibility((TextUtils.isEmpty(mItemInfo.getTwitterAccount())? View.GONE : View.VISIBLE));
		
		mTxtAdvisor.setText(!TextUtils.isEmpty(mStrName)? mStrName : mItemInfo.getTripAdvisorAccount());
		mAdvisorContainer.setVisibility((TextUtils.isEmpty(mItemInfo.getTripAdvisorAccount())? View.GONE : View.VISIBLE));
		
		mTxtAddress.setText(mStrAddress);
		mAddressContainer.setVisibility((TextUtils.isEmpty(mStrAddress)? View.GONE : View.VISIBLE));
		
		
		//big pic
		if(mAssetBig != null && mAssetBig.getLink() != null){
			mDataSource.getImageLoader().loadImage(mAssetBig, mImgBigPic, new Size(Wscr, 0), mProgressBigPic, false);
			((ViewGroup)mImgBigPic.getParent()).setVisibility(View.VISIBLE);
		}else{
			((ViewGroup)mImgBigPic.getParent()).setVisibility(View.GONE);
		}
	}
	
	/**
	 * wasResized stops repeat resizes from later layout passes; isLayoutInflated is set once by
	 * the global layout listener.
	 */
	private boolean wasResized = false;
	private boolean isLayoutInflated = false;
	/**
	 * Sets the big picture's height to match the asset's aspect ratio at the view's laid-out
	 * width. Runs only after layout, once an item exists and if not already done; forceResize
	 * clears the done flag so new data is measured again.
	 */
	private void tryResizeWidgets(boolean forceResize){
		wasResized = forceResize? false : wasResized;

		if(!isLayoutInflated
				|| wasResized
				|| mItemInfo == null){
			return;
		}
		if(mAssetBig != null && mAssetBig.getLink() != null){
			// Example: metadata 800 wide by 600 high, view width 1080, gives height round(600 *
			// 1080 / 800) = 810.
			mImgBigPic.getLayoutParams().height = Math.round((((float)(mAssetBig.getMetaHeight() * mImgBigPic.getWidth())) / mAssetBig.getMetaWidth() ));
			mImgBigPic.getLayoutParams().width = mImgBigPic.getWidth();
			mImgBigPic.invalidate();
		}

		// Set even without a picture, so only a forced call runs the check again.
		wasResized = true;
		
	}
	
	@Override
	public void onStartRequestingForPackage() {
		updateLoadProgressVisibility();//show start progress
	}
	
	@Override
	public void onPackageReady(
			GetCompressedPackageResponse packageData, boolean isLoadStarted) {
		AppUtils.logInfo("InfoActivity: onPackageReady(). Version = " + packageData.getContentVersion());
        // Leaves it to UpdateDialogActivity to decide from the package and isLoadStarted whether
        // to open the update dialog.
        UpdateDialogActivity.tryLaunchActivity(this, packageData, isLoadStarted);
	}

	@Override
	public void onStartLoadingPackage() {
		updateLoadProgressVisibility();//show load progress
	}

	@Override
	public void onLoadingProgressEx(int stage, int progress,
									int nSuccessLoadedItems, int nTotalItems) {
	}

	@Override
	public void onStartPackageDataProcessing() {
	}
	
	/**
	 * Starts from the base class result. Each map is checked for only its first matching key, in
	 * the order mod_del, mod_upd, item_del, item_upd. Index 0 holds an id; item maps also hold a
	 * module type id at index 1. Any exception, such as a short array or a null item, skips that
	 * map. Deletion finishes the screen, an update reselects the items, and a language change
	 * alone refreshes from the current item. The return value does not turn true from a deletion.
	 */
	@Override
	public boolean onLoadPackageSucceeded(List<Map<String, long[]>> idMapsList, boolean languageListChanged) {
		boolean flNeedUpdate = super.onLoadPackageSucceeded(idMapsList, languageListChanged);
		updateLoadProgressVisibility();//hide progress bar
		boolean flDeleted = false;

		for(Map<String, long[]> map : idMapsList){//check changes in item and module;
			if(map.containsKey("mod_del")){
				try{
					if(map.get("mod_del")[0] == getModuleId()){
						AppUtils.logInfo("Callback for data load: this module was deleted - " + getModuleId());
						flDeleted = true;
					}
				}catch(Exception e){
				
				}
			}else if(map.containsKey("mod_upd")){
				try{
					if(map.get("mod_upd")[0] == getModuleId()){
						AppUtils.logInfo("Callback for data load: this module was updated - " + getModuleId());
						flNeedUpdate = true;
					}
				}catch(Exception e){
					
				}
			}else if(map.containsKey("item_del")){
				try{
					long[] ids = map.get("item_del");
					// Example: item_upd of [42, 7] matches only when the shown item has id 42 and
					// the module type id is 7.
					if(ids[0] == mItemInfo.getId() && ids[1] == getModuleTypeId()){
						AppUtils.logInfo("Callback for data load: this item was deleted - typeId=" + ids[1] + ";  itemId=" + ids[0]);
						flNeedUpdate = true;
					}
				}catch(Exception e){
				
				}
			}else if(map.containsKey("item_upd")){
				try{
					long[] ids = map.get("item_upd");
					if(ids[0] == mItemInfo.getId() && ids[1] == getModuleTypeId()){
						AppUtils.logInfo("Callback for data load: this item was updated - typeId=" + ids[1] + ";  itemId=" + ids[0]);
						flNeedUpdate = true;
					}
				}catch(Exception e){
				
				}
			}
		}

		if(flDeleted){
			finish();
		}else if(flNeedUpdate){
			mDataSource.selectItemsAsync(getModuleId(), true);
		}else if(languageListChanged){
			AppUtils.logDebug(getClass().getSimpleName() + " - refresh content because contene language list was changed. New langId=" + getAppSettings().getLanguageId());
			refreshContentWithNewSettings();
		}
		
		return flNeedUpdate;
	}
	
	
	@Override
	public void onLoadPackageFailure(final String error) {
		// Only the progress indicator changes; the error text is not shown.
		updateLoadProgressVisibility();//hide progress bar
	}

	@Override
	public void onModulesSelected(List<HotelModule> modules, long moduleIdToSelect) {
	}


	
	/**
	 * Only the first item is used, and only if it is a ModuleItemInfo; otherwise the previous item
	 * stays. The refresh runs in every case.
	 */
	@Override
	public void onItemSelected(List<ModuleItemBasic> items,	List<HotelModule> modulesDependFrom) {
		super.onItemSelected(items, modulesDependFrom);
		
		if(items != null && items.size() > 0 && items.get(0) instanceof ModuleItemInfo){
			mItemInfo = (ModuleItemInfo) items.get(0);
		}
		
		refreshContentWithNewSettings();
	}
	
	/**
	 * Order matters: assets come first because the resize reads mAssetBig, and texts come before
	 * populateInfoData shows them. The forced resize re-measures the picture for new data, or
	 * waits for the layout listener if layout has not happened yet.
	 */
	private void refreshContentWithNewSettings(){
		
		if(mItemInfo == null){
			// An empty item stands in when no data has arrived yet, so the steps below always have
			// an object to read.
			mItemInfo = new ModuleItemInfo();
		}
		extractAssets(mItemInfo.getImages());
		extractLanguageData(mItemInfo.getLanguages());
		tryResizeWidgets(true);
		populateInfoData();
	}
}
