/*
 * Lets the user pick the content language, switch update checks on launch and periodic checks on
 * or off, choose the check period, and ask for a reload of the standard content. A working
 * AppSettings is loaded from preferences in onCreate. Dialog and checkbox listeners edit it, and
 * onPause saves it. The wasChanged and loggedIn flags go back to the caller through the result
 * intent built in finish, and when anything changed onPause also restarts CheckForUpdateService.
 * While resumed, the screen is a DataSource delegate that reacts only to onPackageReady, by
 * launching UpdateDialogActivity with request code 102; an OK result from that screen closes this
 * one as well.
 */
package com.callavio.hotelclient;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.callavio.hotelclient.coredata.AppSettings;
import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.model.ContentLanguageDescriptor;
import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.service.CheckForUpdateService;
import com.callavio.hotelclient.transfer.json.GetCompressedPackageResponse;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;

import java.util.List;
import java.util.Map;

public class SettingsActivity extends Activity implements DataSource.DataSourceDelegate {
	
	/**
	 * Working copy of the settings; edits pile up here until onPause calls save().
	 */
	private AppSettings mAppSettings;
	/**
	 * Sorted by id in onCreate; the language dialog builds its names in this same order, so a
	 * dialog index is also an index into this list.
	 */
	List<ContentLanguageDescriptor> mAvailableLanguages;
	private DataSource mDataSource;
	/**
	 * Set when a setting differs from its stored value or a reload is confirmed; once true it
	 * stays true for the life of the screen. It is returned to the caller and makes onPause
	 * restart the update service.
	 */
	private boolean wasChanged = false;
	/**
	 * Cleared only by confirming the reload dialog; returned as RESULT_LOGGED_IN.
	 */
	private boolean loggedIn = true;
	
	private View vLang;
	private TextView txtLang;
	private CheckBox cbCheckOnLaunch;
	private View vPeriodicCheckContainer;
	private View vPeriodicCheckExtender;
	private CheckBox cbPeriodicCheckUpdate;
	private View vCheckUpdatePeriod;
	private TextView txtCheckUpdatePeriod;
	private Button btnLogout;
	private Button btnReloadStandard;
	
	public final static String RESULT_SETTINGS_CHANGED = "was_changed";
	public final static String RESULT_LOGGED_IN = "is_logged_in";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		ActionBar bar = getActionBar();
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
		
		//App settings
		mAppSettings = new AppSettings(this);
		// Read stored preferences before populateSettings and the dialogs read from this object.
		mAppSettings.updateFromPrefs();
		
		//languages list init
		HotelBasicInfo hiInfo = HotelBasicInfo.restoreFromPrefs(this);
		mAvailableLanguages = hiInfo.getAvailableLanguages();
		// Fixes the order that clickSelectLanguage uses to map dialog positions back to
		// descriptors.
		ContentLanguageDescriptor.sortDescriptorsById(mAvailableLanguages);
		
		//data source init
		mDataSource = DataSource.getInstance(this.getApplicationContext());
		
		//Views initialization
		vLang = findViewById(R.id.settings_select_language_container);
		txtLang = (TextView) findViewById(R.id.settings_select_language);
		cbCheckOnLaunch = (CheckBox) findViewById(R.id.settings_check_on_launch);
		vPeriodicCheckContainer = findViewById(R.id.settings_check_periodic_container);
		cbPeriodicCheckUpdate = (CheckBox) findViewById(R.id.settings_periodic_check);
		vPeriodicCheckExtender = findViewById(R.id.settings_check_periodic_extender);
		vCheckUpdatePeriod = findViewById(R.id.settings_check_period_container);
		txtCheckUpdatePeriod = (TextView) findViewById(R.id.settings_check_period);
		btnLogout = (Button) findViewById(R.id.settings_logout);
		btnReloadStandard = (Button) findViewById(R.id.settings_reload_standard);
		
		// The logout button is hidden, and the reload-standard button gets the logout listener
		// instead, so confirming a reload reports loggedIn as false.
		btnLogout.setVisibility(View.GONE);
		btnReloadStandard.setOnClickListener(mLogoutListener);
		
		vLang.setOnClickListener(mItemClickListener);
		txtLang.setOnClickListener(mItemClickListener);
		
		cbCheckOnLaunch.setOnCheckedChangeListener(mCheckListener);
		cbPeriodicCheckUpdate.setOnCheckedChangeListener(mCheckListener);
		
		vCheckUpdatePeriod.setOnClickListener(mItemClickListener);
		txtCheckUpdatePeriod.setOnClickListener(mItemClickListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//need to disable data loading operation while user at this screen
		mDataSource.abortSelectingDataFromDB();
		// Registered only between onResume and onPause, so package callbacks reach this screen
		// only while it is in the foreground.
		mDataSource.addDelegate(this);
		
		populateSettings();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mDataSource.removeDelegate(this);
		
		// Saved on every pause, changed or not; the service is restarted only when wasChanged is
		// set.
		mAppSettings.save();
		if (wasChanged) {
			updateCheckRate();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Routes through onBackPressed and finish, so the Up button also returns the
				// result intent.
				onBackPressed();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {
		// Calls finish directly, which the override below uses to attach the result.
		finish();
	}

	@Override
	public void finish() {
		//send non-null result for update all information
		Intent intent = new Intent();
		intent.putExtra(RESULT_LOGGED_IN, loggedIn);
		intent.putExtra(RESULT_SETTINGS_CHANGED, wasChanged);
		// The result is always RESULT_OK; callers tell what happened from the two boolean extras.
		setResult(Activity.RESULT_OK, intent);
		
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 102 is the request code used by UpdateDialogActivity.tryLaunchActivity; RESULT_OK there
		// means the user accepted the download, so settings closes too.
		case 102:
			if (resultCode == Activity.RESULT_OK) {
				finish();
			}
			break;

		default:
			break;
		}
	}
	
	private void populateSettings() {
		txtLang.setText(mAppSettings.getLanguage().getLanguageName());
		// Listeners are already attached, so a setChecked that flips a box runs mCheckListener, which
		// sets wasChanged only for a value that differs from the settings.
		cbCheckOnLaunch.setChecked(mAppSettings.isCheckForUpdatesOnLaunch());
		// A period index above -1 means periodic checking is on; the same test sets the container
		// background level (1 on, 0 off) and shows the extender only when it is on.
		cbPeriodicCheckUpdate.setChecked(mAppSettings.getCheckForUpdatePeriodIndex() > -1);
		vPeriodicCheckContainer.getBackground().setLevel((mAppSettings.getCheckForUpdatePeriodIndex() > -1) ? 1 : 0);
		vPeriodicCheckExtender.setVisibility((mAppSettings.getCheckForUpdatePeriodIndex() > -1) ? View.VISIBLE : View.GONE);
		txtCheckUpdatePeriod.setText(AppUtils.getUpdatePeriodTextForIndex(SettingsActivity.this, mAppSettings.getCheckForUpdatePeriodIndex()));
	}
	
	
	
	private void clickSelectLanguage() {
		// Reset to -1 so that, when the stored language id matches no entry, the dialog opens with
		// nothing checked.
		langNameIndex = -1;
		String[] strLangs = new String[mAvailableLanguages.size()];
		for (int location = 0; location < mAvailableLanguages.size(); location++) {
			strLangs[location] = mAvailableLanguages.get(location).getLanguageName();
			// If two entries shared an id, the later one would win.
			if (mAvailableLanguages.get(location).getLanguageId() == mAppSettings.getLanguageId()) {
				langNameIndex = location;
			}
		}
		
		(new AlertDialog.Builder(this))
		.setTitle(R.string.settings_select_language)
		.setSingleChoiceItems(strLangs, langNameIndex, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Compared with the index worked out when the dialog opened, so tapping the
				// language already selected only dismisses the dialog.
				if (which != langNameIndex) {
					wasChanged = true;
					// which indexes mAvailableLanguages directly, because strLangs was filled in
					// the same order.
					mAppSettings.setLanguage(mAvailableLanguages.get(which));
					populateSettings();
				}
				dialog.dismiss();
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.create()
		.show();
	}
	
	private void clickSelectCheckUpdatePeriod() {
		// Passed as the checked item; -1 opens the list with no period checked.
		int index = mAppSettings.getCheckForUpdatePeriodIndex();
		(new AlertDialog.Builder(this))
		.setTitle(R.string.settings_check_period)
		.setSingleChoiceItems(AppUtils.getCheckUpdatePeriodNames(SettingsActivity.this), index, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Re-reads the stored index rather than the captured one, then redraws the screen
				// from the new value.
				if (which != mAppSettings.getCheckForUpdatePeriodIndex()) {
					wasChanged = true;
					mAppSettings.setCheckForUpdatePeriodIndex(which);
					populateSettings();
				}
				dialog.dismiss();
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.create()
		.show();
	}
	
	private CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton b, boolean isChecked) {
			switch (b.getId()) {
			
			case R.id.settings_check_on_launch:
				// Compared with the stored value before it is overwritten, and |= keeps any
				// earlier change. For example, stored false and now checked gives wasChanged true;
				// unchecking again later leaves it true.
				wasChanged |= isChecked != mAppSettings.isCheckForUpdatesOnLaunch();
				mAppSettings.setCheckForUpdatesOnLaunch(isChecked);
				break;
				
			case R.id.settings_periodic_check:
				// The stored on/off state comes from the period index; after the setter,
				// populateSettings redraws the container level, the extender and the period text.
				wasChanged |= isChecked != (mAppSettings.getCheckForUpdatePeriodIndex() > -1);
				mAppSettings.setCheckForUpdatePeriodically(isChecked);
				populateSettings();
				break;

			default:
				break;
			}
		}
	};
	
	/** Use as temporary value for determine which name of language need to select in dialog */
	private int langNameIndex;
	private View.OnClickListener mItemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.settings_select_language_container:
			case R.id.settings_select_language:
				clickSelectLanguage();
				break;
			
			case R.id.settings_check_period_container:
			case R.id.settings_check_period:
				clickSelectCheckUpdatePeriod();
				break;
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Attached to the reload-standard button in onCreate.
	 */
	private View.OnClickListener mLogoutListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			logoutAndFinish();
		}
	};
	
	/**
	 * Cancel does nothing. OK sets both flags before finish so the result carries them, and the
	 * onPause that follows sees wasChanged and restarts the update service.
	 */
	private void logoutAndFinish() {
		(new AlertDialog.Builder(this))
		.setTitle(R.string.settings_reload_title)
		.setMessage(R.string.settings_reload_message)
		.setNegativeButton(android.R.string.cancel, null)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				wasChanged = true;
				loggedIn = false;
				finish();
			}
		})
		.create()
		.show();
	}
	
	/**
	 * Starts CheckForUpdateService with the boolean extra "ratechanged" set to true.
	 */
	private void updateCheckRate() {
		Intent updateIntent = new Intent(this, CheckForUpdateService.class);
		updateIntent.putExtra("ratechanged", true);
		startService(updateIntent);
	}
	
	//------------------------------- DataSource delegate methods to intercept activity and dialog creating -----------------------------------------
	@Override
	public void onStartRequestingForPackage() {
	}

	@Override
	public void onPackageReady(GetCompressedPackageResponse packageData, boolean isLoadStarted) {
		AppUtils.logInfo("SettingsActivity: onPackageReady(). Version = " + packageData.getContentVersion());
		// tryLaunchActivity does nothing if a load has already started or the package response
		// failed.
		UpdateDialogActivity.tryLaunchActivity(this, packageData, isLoadStarted);
	}
	
	@Override
	public void onStartLoadingPackage() {}

	@Override
	public void onLoadingProgressEx(int stage, int progress, int nSuccessLoadedItems, int nTotalItems) {
	}
	
	@Override
	public void onLoadingProgressSimple(int progress) {
	}

	@Override
	public void onStartPackageDataProcessing() {}

	@Override
	public boolean onLoadPackageSucceeded(List<Map<String, long[]>> idMapsList, boolean languageListChanged) {
		return false;
	}
	
	@Override
	public void onLoadPackageFailure(String errorMessage) {}
	
	@Override
	public void onModulesSelected(List<HotelModule> modules, long moduleIdToSelect) {}
	
	@Override
	public void onItemSelected(List<ModuleItemBasic> items, List<HotelModule> moduleDependFrom) {}
}
