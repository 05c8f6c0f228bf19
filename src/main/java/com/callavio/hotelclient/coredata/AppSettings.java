/*
 * Keeps the app's settings in memory (development-server flag, content language, update-check
 * options and the state of a downloaded update package) and mirrors them in one SharedPreferences
 * file named after this class. updateFromPrefs or updateFromPrefsOptLangCheck fills the fields
 * from that file, the setters change memory only, and save writes every field back, so changes are
 * lost unless save follows them. While loading, the stored language is checked against the hotel's
 * language list and, when its id is negative, replaced by a locale match or the hotel default and
 * saved at once.
 */
package com.callavio.hotelclient.coredata;

import android.content.Context;
import android.content.SharedPreferences;

import com.callavio.hotelclient.model.ContentLanguageDescriptor;
import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelclient.util.AppUtils;

import org.json.JSONObject;

public class AppSettings {
	// Data fields
	private boolean mUseDevServer;
	private ContentLanguageDescriptor currentLanguage = new ContentLanguageDescriptor();
	private boolean mCheckForUpdatesOnLaunch = true;
	private boolean mCheckForUpdatePeriodically = false;
	private int mCheckForUpdatePeriodIndex = 0;
	private long mTimeUpdateLastChecked = 0;
	private boolean mUpdatePackageReady;
	private long mReadyPackageVersion = -1;
	
	// Internals
	private Context mContext;
	/**
	 * Opened with mode 0 (Context.MODE_PRIVATE) under a fixed name, so every AppSettings instance
	 * reads and writes the same stored values.
	 */
	private SharedPreferences sPrefs;
	
	public AppSettings(Context context) {
		mContext = context;
		sPrefs = mContext.getSharedPreferences(AppSettings.class.getSimpleName(), 0);
	}
	
	/**
	 * Restores the per-hotel fields to their declared defaults in memory only; mUseDevServer is
	 * kept, and nothing is written until save is called.
	 */
	public void resetHotelDependentSettings() {
		currentLanguage = new ContentLanguageDescriptor();
		mCheckForUpdatesOnLaunch = true;
		mCheckForUpdatePeriodically = false;
		mCheckForUpdatePeriodIndex = 0;
		mTimeUpdateLastChecked = 0;
		setUpdatePackageReady(false);
		setReadyPackageVersion(-1);
	}
	
	public void updateFromPrefs() {
		updateFromPrefsOptLangCheck(null);
	}
	
	/**
	 * updateFromPrefsOptLangCheck
	 * Update instance variables with values from preferences
	 */
	public void updateFromPrefsOptLangCheck(HotelBasicInfo HBI) {
		// Read settings
		mUseDevServer = sPrefs.getBoolean("use_dev_server", false);
		// A missing key or a string that fails to parse as JSON leaves currentLanguage as it was
		// before the call rather than resetting it.
		String strLD = sPrefs.getString("current_lang_descr", null);
		if (strLD != null) {
			try {
				currentLanguage = new ContentLanguageDescriptor(new JSONObject(strLD));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mCheckForUpdatesOnLaunch = sPrefs.getBoolean("check_for_updates_on_launch", true);
		mCheckForUpdatePeriodically = sPrefs.getBoolean("check_for_updates_periodically", false);
		setCheckForUpdatePeriodIndex(sPrefs.getInt("check_for_update_period_index", 0));
		mTimeUpdateLastChecked = sPrefs.getLong("time_update_last_checked", 0);
		setUpdatePackageReady(sPrefs.getBoolean("update_package_ready", false));
		setReadyPackageVersion(sPrefs.getLong("ready_package_version", -1));
		
		// Check language
		if (HBI != null 
		    && currentLanguage.getLanguageId() > 0 
			&& !HBI.isLanguageAvailable(currentLanguage)) {
			// The stored language is dropped only when hotel info was passed in, its id is
			// positive and the hotel does not offer it; the fresh descriptor then goes through the
			// fallback below.
			currentLanguage = new ContentLanguageDescriptor();
		}
		HotelBasicInfo tmpHBI = HBI;
		// The fallback runs for any negative id; an id of exactly 0 passes both this check and the
		// one above unchanged. If neither the caller nor the saved preferences supply hotel info,
		// the language stays unset and nothing is saved.
		if (currentLanguage.getLanguageId() < 0) {
			String name = AppUtils.getCurrentLocaleName();
			ContentLanguageDescriptor defLang = null;
			if (tmpHBI == null) {
				tmpHBI = HotelBasicInfo.restoreFromPrefs(mContext);
			}
			if (tmpHBI != null) {
				for (ContentLanguageDescriptor ld : tmpHBI.getAvailableLanguages()) {
					// The locale name is compared with each ISO code ignoring case, so a locale
					// name "en" selects a language coded "EN"; the first match wins, otherwise the
					// hotel's default language is used.
					if (name.equalsIgnoreCase(ld.getIsoCode())) {
						defLang = ld;
						break;
					}
				}
				if (defLang == null) {
					defLang = tmpHBI.getDefaultLanguage();
				}
				currentLanguage = defLang;
				// Persists the chosen language immediately, together with every other field as
				// just loaded.
				save();
			}
		}
	}
	
	public void save() {
		// commit writes synchronously on the calling thread; its boolean success result is
		// ignored.
		sPrefs.edit()
		  .putBoolean("use_dev_server", mUseDevServer)
		  .putString("current_lang_descr", currentLanguage.toJson())
		  .putBoolean("check_for_updates_on_launch", mCheckForUpdatesOnLaunch)
		  .putBoolean("check_for_updates_periodically", mCheckForUpdatePeriodically)
		  .putInt("check_for_update_period_index", mCheckForUpdatePeriodIndex)
		  .putLong("time_update_last_checked", mTimeUpdateLastChecked)
		  .putBoolean("update_package_ready", mUpdatePackageReady)
		  .putLong("ready_package_version", mReadyPackageVersion)
		  .commit();	
	}

	public boolean isUseDevServer() {
		return mUseDevServer;
	}

	public void setUseDevServer(boolean useDevServer) {
		this.mUseDevServer = useDevServer;
	}

	public int getLanguageId() {
		return currentLanguage.getLanguageId();
	}
	
	public ContentLanguageDescriptor getLanguage() {
		return currentLanguage;
	}

	public void setLanguage(ContentLanguageDescriptor ld) {
		currentLanguage = ld;
	}

	public boolean isCheckForUpdatesOnLaunch() {
		return mCheckForUpdatesOnLaunch;
	}

	public void setCheckForUpdatesOnLaunch(boolean checkForUpdatesOnLaunch) {
		this.mCheckForUpdatesOnLaunch = checkForUpdatesOnLaunch;
	}

	public void setCheckForUpdatePeriodically(boolean checkForUpdatePeriodically) {
		this.mCheckForUpdatePeriodically = checkForUpdatePeriodically;
	}

	public int getCheckForUpdatePeriodIndex() {
		// Returns -1 whenever periodic checking is off, whatever index is stored; the raw index is
		// still saved and restored unchanged.
		return mCheckForUpdatePeriodically ? mCheckForUpdatePeriodIndex : -1;
	}

	public void setCheckForUpdatePeriodIndex(int checkForUpdatePeriodIndex) {
		this.mCheckForUpdatePeriodIndex = checkForUpdatePeriodIndex;
	}

	public long getTimeUpdateLastChecked() {
		return mTimeUpdateLastChecked;
	}

	public void setTimeUpdateLastChecked(long timeUpdateLastChecked) {
		this.mTimeUpdateLastChecked = timeUpdateLastChecked;
	}

	public boolean isUpdatePackageReady() {
		return mUpdatePackageReady;
	}

	public void setUpdatePackageReady(boolean updatePackageReady) {
		this.mUpdatePackageReady = updatePackageReady;
	}
	
	public long getReadyPackageVersion() {
		return mReadyPackageVersion;
	}

	public void setReadyPackageVersion(long readyPackageVersion) {
		this.mReadyPackageVersion = readyPackageVersion;
	}

	public void resetReadyPackageInfo() {
		// Clears the ready-package state and stamps the last-check time with the current
		// wall-clock time in milliseconds; like the setters, it needs save to persist.
		mTimeUpdateLastChecked = System.currentTimeMillis();
		mUpdatePackageReady = false;
		mReadyPackageVersion = -1;
	}
	
	@Override
	public String toString() {
		return "language=" + currentLanguage.toString()
		 + "; mCheckForUpdatesOnLaunch=" + mCheckForUpdatesOnLaunch
		 + "; mCheckForUpdatePeriodically=" + mCheckForUpdatePeriodically
		 + "; mCheckForUpdatePeriodIndex=" + mCheckForUpdatePeriodIndex
		 + "; mTimeUpdateLastChecked=" + mTimeUpdateLastChecked
		 + "; mUpdatePackageReady=" + mUpdatePackageReady
		 + "; mReadyPackageVersion=" + mReadyPackageVersion;
	}
	
	public boolean isSame(AppSettings s) {
		// Compares the language by id only, not the whole descriptor, and leaves mUseDevServer out
		// of the comparison.
		return (currentLanguage.getLanguageId() == s.currentLanguage.getLanguageId() &&
		        mCheckForUpdatePeriodically == s.mCheckForUpdatePeriodically &&
		        mCheckForUpdatesOnLaunch == s.mCheckForUpdatesOnLaunch &&
		        mCheckForUpdatePeriodIndex == s.mCheckForUpdatePeriodIndex &&
		        mTimeUpdateLastChecked == s.mTimeUpdateLastChecked &&
		        mUpdatePackageReady == s.mUpdatePackageReady &&
		        mReadyPackageVersion == s.mReadyPackageVersion);  	
	}
}
