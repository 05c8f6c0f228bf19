/*
 * Shows a yes/no prompt about downloading a content package that is ready, over a transparent
 * full-screen frame. Callers use tryLaunchActivity, which turns the response into JSON and starts
 * this screen for result with request code 102. onCreate rebuilds the response from that JSON and
 * cancels the update-ready notification. Accepting starts loadPackageByLink and returns RESULT_OK.
 * Declining or cancelling clears the stored ready-package info, saves it, and returns
 * RESULT_CANCELED. While resumed, the screen is a DataSource delegate that ignores every callback.
 */
package com.callavio.hotelclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.callavio.hotelclient.coredata.AppSettings;
import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.service.CheckForUpdateService;
import com.callavio.hotelclient.transfer.json.GetCompressedPackageResponse;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;

import java.util.List;
import java.util.Map;

/**
 * Dummy Activity class for reproducing dialog with request for update data
 */
public class UpdateDialogActivity extends Activity implements DataSource.DataSourceDelegate {
	/**
	 * Refreshed from preferences on each onResume, before the dialog can use it.
	 */
	AppSettings mAppSettings;
	DataSource mDataSource;
	
	GetCompressedPackageResponse mPackageData;
	/**
	 * Kept so onResume builds the dialog only once and onDestroy can dismiss it.
	 */
	AlertDialog mDialog;
	
	/**
	 * Synchronized on the class. It returns without launching when a load has already started,
	 * when the response was not successful, or when toJson gives null.
	 */
	public static synchronized void tryLaunchActivity(Activity activity, GetCompressedPackageResponse packageData, boolean isLoadStarted) {
		if (isLoadStarted) {
			return;
		}
		if (packageData.wasSucceeded()) {
			String arg = packageData.toJson();
			if (arg == null) {
				return;
			}
			
			//start updating by asking user
			Intent intent = new Intent(activity.getApplicationContext(), UpdateDialogActivity.class);
			intent.putExtra("arg_json", arg);
			// 102 is the request code that SettingsActivity.onActivityResult handles.
			activity.startActivityForResult(intent, 102);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout vContent = new FrameLayout(this);
		vContent.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		// Empty transparent content, so only the dialog is visible.
		setContentView(vContent, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		mPackageData = new GetCompressedPackageResponse(getIntent().getStringExtra("arg_json"));
		// A response rebuilt as unsuccessful closes the screen at once, and the return skips the
		// rest of the setup.
		if (!mPackageData.wasSucceeded()) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		mAppSettings = new AppSettings(this);
		mDataSource = DataSource.getInstance(getApplicationContext());
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(CheckForUpdateService.UPDATE_READY_NOTIFICATION_ID);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		//need to disable data loading operation while user at this screen
		mDataSource.abortSelectingDataFromDB();
		mDataSource.addDelegate(this);
		
		// Reloaded so that loadPackageByLink gets the latest stored settings.
		mAppSettings.updateFromPrefs();
		// Shown once: a dialog still open from before a pause stays up.
		if (mDialog == null) mDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.update_dialog_title)
		.setMessage(R.string.update_dialog_message)
		.setPositiveButton(R.string.update_dialog_Y, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDataSource.loadPackageByLink(mPackageData, mAppSettings);
				AppUtils.logDebug("UpdateDialogActivity - load package by pended link");
				// True skips the reset in goBack, so the ready-package info is kept while the load
				// runs.
				goBack(true);
			}
		})
		.setNegativeButton(R.string.update_dialog_N, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				goBack(false);
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Back or a touch outside the dialog counts as declining.
				goBack(false);
			}
		})
		.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mDataSource.removeDelegate(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing the dialog before the window goes away stops Android from reporting a leaked
		// window.
		if (mDialog != null) mDialog.dismiss();
	}
	
	private void goBack(boolean isLoadStarted) {
		if (!isLoadStarted) {
			// Only a decline clears and saves the stored ready-package info.
			mAppSettings.resetReadyPackageInfo();
			mAppSettings.save();
		}
		setResult(isLoadStarted ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
	
	//------------------------------ Delegate methods, which need to implement ...------------------------------------------------
	@Override
	public void onStartRequestingForPackage() {}

	@Override
	public void onPackageReady(GetCompressedPackageResponse packageData, boolean isLoadStarted) {
		//not used here
	}
	
	//				---	in case of bundle loading -----
	@Override
	public void onStartLoadingPackage() {
	}

	@Override
	public void onLoadingProgressEx(int stage, int progress, int nSuccessLoadedItems, int nTotalItems) {
	}
	
	@Override
	public void onLoadingProgressSimple(int progress) {
	}

	@Override
	public void onStartPackageDataProcessing() {
	}
	
	@Override
	public boolean onLoadPackageSucceeded(List<Map<String, long[]>> idMapsList, boolean languageListChanged) {
		return false;
	}
	
	@Override
	public void onLoadPackageFailure(String errorMessage) {
	}
	
	@Override
	public void onModulesSelected(List<HotelModule> modules, long moduleIdToSelect) {}
	
	@Override
	public void onItemSelected(List<ModuleItemBasic> items, List<HotelModule> moduleDependFrom) {}
}
