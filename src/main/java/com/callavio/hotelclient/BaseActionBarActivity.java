package com.callavio.hotelclient;

import android.app.Activity;
import android.view.Window;

import com.callavio.hotelclient.coredata.AppSettings;
import com.callavio.hotelclient.coredata.DataSource;

/**
 * Base of the screens that host item list and detail fragments. It holds the screen's single
 * AppSettings and shows the package-load indicator in the action bar.
 */
public abstract class BaseActionBarActivity extends Activity {

	private AppSettings mAppSettings;

	/**
	 * Always the same instance, read from the preferences on first use. Callers refresh it with
	 * updateFromPrefs().
	 */
	public AppSettings getAppSettings() {
		if (mAppSettings == null) {
			mAppSettings = new AppSettings(this);
			mAppSettings.updateFromPrefs();
		}
		return mAppSettings;
	}

	/**
	 * True when the list and the details are shown side by side.
	 */
	public abstract boolean isMultiPane();

	/**
	 * Shows the action bar spinner while DataSource requests, loads or processes a package. Only
	 * screens that requested Window.FEATURE_INDETERMINATE_PROGRESS have the spinner.
	 */
	public void updateLoadProgressVisibility() {
		if (getWindow().hasFeature(Window.FEATURE_INDETERMINATE_PROGRESS)) {
			setProgressBarIndeterminateVisibility(DataSource.getInstance(this).isBusy());
		}
	}
}
