/*
 * Shows a single offer full-screen in single-pane mode, with its details fragment built from the
 * intent extras that OffersActivity supplies. On a large screen in landscape it leaves at once by
 * navigating up, because the parent list then shows details in its own pane. While resumed it is
 * registered as a DataSource delegate. Each loading callback then refreshes the base class's
 * progress indicator, and a ready package is handed to UpdateDialogActivity.
 */
package com.callavio.hotelclient;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.fragment.OffersDetailsFragment;
import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelclient.transfer.json.GetCompressedPackageResponse;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;

import java.util.List;
import java.util.Map;

/**
 * An activity representing a single Offer detail screen
 */
public class OffersDetailsActivity extends BaseModuleActivity implements DataSource.DataSourceDelegate {
    public OffersDetailsActivity() {
        super(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same 6.5 inch check as the list activity: smaller screens are locked to portrait.
        setRequestedOrientation(isMultiPaneAllowed() ?
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final boolean multiPaneAllowed = isMultiPaneAllowed();
        final int orientation = getResources().getConfiguration().orientation;
        // A large screen in landscape means the parent uses two panes, so this activity navigates
        // up to it instead of showing its own copy of the details.
        if (multiPaneAllowed && (orientation == Configuration.ORIENTATION_LANDSCAPE))
            NavUtils.navigateUpFromSameTask(this);

        else {
            // The fragment fills android.R.id.content and receives the whole extras bundle: offer
            // JSON, module ids and languages.
            if (getIntent() != null) {
                // Create the detail fragment and add it to the activity
                // using a fragment transaction.
                OffersDetailsFragment fragment = OffersDetailsFragment.newInstance(
                        getIntent().getExtras());

                getFragmentManager().beginTransaction()
                        .add(android.R.id.content, fragment)
                        .commit();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any selection the data source has running from the database is stopped before
        // registering as delegate. The delegate is removed again in onPause, so callbacks arrive
        // only while the activity is resumed.
        mDataSource.abortSelectingDataFromDB();
        mDataSource.addDelegate(this);

    }

    @Override
    public void onPause() {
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

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is routed through onBackPressed rather than finishing directly.
                onBackPressed();
                break;

            case R.id.action_update:
                // Starts a package load with the hotel info stored in preferences; the delegate
                // callbacks below follow its progress.
                mDataSource.loadPackage(HotelBasicInfo.restoreFromPrefs(this), getAppSettings());
                break;

            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivityForResult(settingsIntent, 101);
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK && data != null) {
                    if (data.getBooleanExtra("was_changed", false)) {
                        OffersDetailsFragment details = (OffersDetailsFragment)getFragmentManager()
                                .findFragmentById(android.R.id.content);
                        // If the fragment reports that it could not refresh with the new settings,
                        // the activity navigates up to the list.
                        if (details != null && !details.refreshContentWithNewSettings())
                            NavUtils.navigateUpFromSameTask(this);
                    }
                }
                break;
        }
    }

    @Override
    public boolean isMultiPane() {
        // Always single-pane; the two-pane case is handled by leaving in onCreate.
        return false;
    }

    @Override
    public boolean isMultiPaneAllowed() {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        int w = dm.widthPixels;
        int h = dm.heightPixels;

        // Same estimate as in the list activity: the pixel diagonal over density times 160 gives
        // inches, compared with 6.5.
        float diagInches = (float)Math.sqrt(w*w + h*h)/(dm.density*160);
        return diagInches >= 6.5f;
    }

    @Override
    public boolean isSharingFromActivityAllowed() {
        return false;
    }

    @Override
    public boolean isActionUpdateAllowed() {
        return false;
    }

    @Override
    protected String getItemToShareAsJSON() {
        // Returns null when there is no fragment or it has no offer, through the caught
        // NullPointerException.
        String result = null;
        try {
            OffersDetailsFragment details = (OffersDetailsFragment)getFragmentManager()
                    .findFragmentById(android.R.id.content);
            result = details.getOffer().toJson();
        } catch (NullPointerException ignored) {}

        return result;

    }

    @Override
    public void onStartRequestingForPackage() {
        // This and the other progress-related callbacks only refresh the progress indicator
        // managed by the base class.
        updateLoadProgressVisibility();
    }

    @Override
    public void onPackageReady(GetCompressedPackageResponse response, boolean isLoadStarted) {
        AppUtils.logInfo("OffersDetailsActivity: onPackageReady(). Version = " + response.getContentVersion());
        // Logs the content version, then passes the response and the load-started flag to
        // UpdateDialogActivity.tryLaunchActivity.
        UpdateDialogActivity.tryLaunchActivity(this, response, isLoadStarted);
    }

    @Override
    public void onStartLoadingPackage() {
        updateLoadProgressVisibility();
    }

    @Override
    public void onLoadingProgressEx(int stage, int count, int totalCount, int total) {
        updateLoadProgressVisibility();
    }

    @Override
    public boolean onLoadPackageSucceeded(List<Map<String, long[]>> list, boolean languageListChanged) {
        // Defers entirely to the base class's handling and its result.
        return super.onLoadPackageSucceeded(list, languageListChanged);
    }

    @Override
    public void onLoadPackageFailure(String errorMessage) {
        updateLoadProgressVisibility();
    }

}
