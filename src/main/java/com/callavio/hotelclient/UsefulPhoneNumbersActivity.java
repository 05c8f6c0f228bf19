/*
 * Lists the phone entries of one module and lets the user call one. The module id and type id come
 * from intent extras. The first list is the phone items in the DataSource's last selection, and
 * each onResume asks again through selectItemsAsync, whose answer arrives in onItemSelected.
 * refreshContentWithNewSettings applies the current language to each phone, drops phones with no
 * content in it, and builds a new adapter, restoring the scroll position held in mStartPosition.
 * After a package load, the screen finishes if its module was deleted, selects again if the module
 * was updated, or redraws if the language list changed. Settings opens with request code 101, and
 * a changed result also redraws the list and selects again.
 */
package com.callavio.hotelclient;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;

import com.callavio.hotelclient.adapter.PhoneListAdapter;
import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.model.ModuleItemPhone;
import com.callavio.hotelclient.transfer.json.GetCompressedPackageResponse;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UsefulPhoneNumbersActivity extends BaseModuleActivity implements DataSource.DataSourceDelegate {
	private long mModuleId;
	private long mModuleTypeId;
	/**
	 * First visible row to restore after the adapter is replaced; it comes from saved state or is
	 * captured just before each rebuild.
	 */
	private int mStartPosition;
	
	private ListView mListView;
	private List<ModuleItemPhone> mPhones;
	
	public UsefulPhoneNumbersActivity() {
		super(Window.FEATURE_INDETERMINATE_PROGRESS);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mModuleId = getIntent().getLongExtra("module_id", -1);
		mModuleTypeId = getIntent().getLongExtra("module_type_id", -1);

		// Both extras default to -1 when missing. finish only schedules closing, so the rest of
		// onCreate still runs.
		if (mModuleId < 0 || mModuleTypeId < 0) {
			finish();
		}
		
		if (savedInstanceState != null) {
			// Restores the scroll row saved in onSaveInstanceState.
			mStartPosition = savedInstanceState.getInt("list_first_position");
		}
		
		setContentView(R.layout.activity_phone_numbers);
		mListView = (ListView) findViewById(R.id.phones_list);
		mListView.setEmptyView(findViewById(R.id.phones_list_empty));
		
		//get last selected items from data source
		mPhones = new ArrayList<ModuleItemPhone>();
		// mDataSource comes from the base class and is checked for null; without it the list
		// starts empty.
		if (mDataSource != null && mDataSource.getLastSelectedItems() != null) {
			for (ModuleItemBasic mib : mDataSource.getLastSelectedItems()) {
				// Items of any other type are skipped.
				if (mib instanceof ModuleItemPhone) {
					mPhones.add((ModuleItemPhone) mib);
				}
			}
		}
		
		refreshContentWithNewSettings();
		updateLoadProgressVisibility();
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
		return false;
	}

	@Override
	public boolean isActionUpdateAllowed() {
		return true;
	}
	
	@Override
	protected String getItemToShareAsJSON() {
		return null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//need to disable data loading operation while user at this screen
		mDataSource.abortSelectingDataFromDB();
		mDataSource.addDelegate(this);
		
		// Selects the module again on every resume; the items arrive in onItemSelected.
		mDataSource.selectItemsAsync(mModuleId, false);
		
		updateLoadProgressVisibility();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mDataSource.removeDelegate(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("list_first_position", mListView.getFirstVisiblePosition());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_info, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
			
		case R.id.action_update:
			if (mDataSource != null && mHotelBasicInfo != null) {
				// Starts a package load when both objects exist, then still passes the item to the
				// base class.
				mDataSource.loadPackage(mHotelBasicInfo,getAppSettings());
			}
			result = super.onOptionsItemSelected(item);
			break;
			
		case R.id.action_settings:
			Intent intent = new Intent(this, SettingsActivity.class);
			// Request code 101 is handled in onActivityResult below.
			startActivityForResult(intent, 101);
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case 101:
			// SettingsActivity always returns RESULT_OK, so the RESULT_SETTINGS_CHANGED extra
			// decides whether anything is redone.
			if (resultCode == RESULT_OK && data != null && data.getBooleanExtra(SettingsActivity.RESULT_SETTINGS_CHANGED, false)) {
				//repopulate content if something changed
				mStartPosition = mListView.getFirstVisiblePosition();
				refreshContentWithNewSettings();
				mDataSource.selectItemsAsync(mModuleId, false);
			}
			break;

		default:
			break;
		}
	}
	
	public void refreshContentWithNewSettings() {
		// Without settings there is no language to apply, so the list is left as it is.
		if (getAppSettings() == null) {
			return;
		}
		updateActionBarTitle();
		
		int langId = getAppSettings().getLanguageId();
		List<ModuleItemPhone> phones = new ArrayList<ModuleItemPhone>();
		for (ModuleItemPhone phone : mPhones) {
			// setLanguage changes the shared phone objects; phones with no languageable for langId
			// are left out of what is shown but stay in mPhones.
			phone.setLanguage(langId);
			if (phone.getUsedLanguageable() == null) {
				continue;
			}
			phones.add(phone);
		}
		
		//for displaying content on UI
		populateData(phones);
	}
	
	private void populateData(List<ModuleItemPhone> phones) {
		// A new adapter resets the scroll, so the saved row is applied next.
		mListView.setAdapter(new PhoneListAdapter(this, R.layout.phone_list_item, phones, mPhoneAdapterListener));
		// Restored only if the row still exists. For example, mStartPosition 5 with 3 phones
		// leaves the list at the top.
		if (mStartPosition < phones.size()) {
			mListView.setSelection(mStartPosition);
		}
	}

	//-------------------------------- Click listener to performing actions in PhonesAdapter -----------------------------------------
	PhoneListAdapter.OnPhoneAdapterListener mPhoneAdapterListener = new PhoneListAdapter.OnPhoneAdapterListener() {
		
		@Override
		public void onCall(String number) {
			// ACTION_CALL dials straight away and needs the CALL_PHONE permission.
			Intent callPhoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
			startActivity(callPhoneIntent);
		}
	};
	
	//------------------------------- DataSource delegate methods to intercept activity and dialog creating -----------------------------------------
	@Override
	public void onStartRequestingForPackage() {
		updateLoadProgressVisibility();
	}
	
	@Override
	public void onPackageReady(GetCompressedPackageResponse packageData, boolean isLoadStarted) {
		AppUtils.logInfo("UsefulPhoneNumbers: onPackageReady(). Version = " + packageData.getContentVersion());
		UpdateDialogActivity.tryLaunchActivity(this, packageData, isLoadStarted);
	}
	
	@Override
	public void onStartLoadingPackage() {
		updateLoadProgressVisibility();
	}
	
	@Override
	public void onLoadingProgressEx(int stage, int progress, int nSuccessLoadedItems, int nTotalItems) {
	}

	@Override
	public void onStartPackageDataProcessing() {}
	
	@Override
	public boolean onLoadPackageSucceeded(List<Map<String, long[]>> idMapsList, boolean languageListChanged) {
		//need to check if this Activity corresponds to deleted or updated module
		boolean flNeedUpdate = super.onLoadPackageSucceeded(idMapsList, languageListChanged);
		
		boolean flDeleted = false;
		// Each map is checked for "mod_del" first and otherwise for "mod_upd", and only the first
		// array element is compared with mModuleId. A missing or empty array throws, and the
		// exception is ignored.
		for (Map<String, long[]> changesIdentMap : idMapsList) {
			if (changesIdentMap.containsKey("mod_del")) {
				try {
					long[] arr = changesIdentMap.get("mod_del");
					if (arr[0] == mModuleId) {
						AppUtils.logInfo("Callback for data load: this module was deleted - " + mModuleId);
						flDeleted = true;
					}
				} catch (Exception e) {}
			} else if (changesIdentMap.containsKey("mod_upd")) {
				try {
					long[] arr = changesIdentMap.get("mod_upd");
					if (arr[0] == mModuleId) {
						AppUtils.logInfo("Callback for data load: this module was updated - " + mModuleId);
						flNeedUpdate = true;
					}
				} catch (Exception e) {}
			}
		}
		
		if (flDeleted) {
			// A deleted module closes the screen without selecting again.
			finish();
			return flNeedUpdate;
		}
		
		if (flNeedUpdate) {
			// An update selects the items again; otherwise a language list change only redraws the
			// items already held.
			mDataSource.selectItemsAsync(mModuleId, false);
		} else if (languageListChanged) {
			AppUtils.logDebug(this.getClass().getSimpleName() + " - refresh content because contene language list was changed. New langId=" + getAppSettings().getLanguageId());
			refreshContentWithNewSettings();
		}
		
		return flNeedUpdate;
	}

	@Override
	public void onLoadPackageFailure(String errorMessage) {
		updateLoadProgressVisibility();
	}
	
	@Override
	public void onModulesSelected(List<HotelModule> modules, long moduleIdToSelect) {}
	
	@Override
	public void onItemSelected(List<ModuleItemBasic> items, List<HotelModule> moduleDependFrom) {
		super.onItemSelected(items, moduleDependFrom);
		
		// A null list leaves the current phones and adapter as they are.
		if (items != null) {
			mPhones = new ArrayList<ModuleItemPhone>();
			for (ModuleItemBasic mib : items) {
				if (mib instanceof ModuleItemPhone) {
					mPhones.add((ModuleItemPhone) mib);
				}
			}
			
			if (mListView != null) {
				// Keeps the current scroll row for the rebuild that follows.
				mStartPosition = mListView.getFirstVisiblePosition();
			}
			
			refreshContentWithNewSettings();
		}
	}
}
