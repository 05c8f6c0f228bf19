/*
 * Shows room details in a RoomsDetailsFragment that fills the content area, built from the
 * launching intent's extras. On a screen large enough for two panes and held in landscape, it
 * navigates up to its parent instead of showing anything. While resumed it is registered as a
 * delegate of the base class's data source, and it answers package-loading callbacks by refreshing
 * progress visibility or offering an update dialog. A settings result that reports a change asks
 * the fragment to refresh, and navigates up if the fragment cannot.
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
import com.callavio.hotelclient.fragment.RoomsDetailsFragment;
import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelclient.transfer.json.GetCompressedPackageResponse;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;

import java.util.List;
import java.util.Map;

public class RoomsDetailsActivity extends BaseModuleActivity implements DataSource.DataSourceDelegate {

    /**
     * Requests the indeterminate-progress window feature through the base constructor.
     */
    public RoomsDetailsActivity(){
        super(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only screens with a diagonal of 6.5 inches or more may rotate freely; smaller ones are
        // locked to portrait.
        setRequestedOrientation(isMultiPaneAllowed() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A two-pane-capable screen in landscape returns to the parent activity, and no fragment
        // is added in that case.
        if (isMultiPaneAllowed() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            NavUtils.navigateUpFromSameTask(this);
        } else {
            if (getIntent() != null){
                RoomsDetailsFragment detailsFragment = RoomsDetailsFragment.newInstance(getIntent().getExtras());
                // The fragment goes into android.R.id.content, which is the id onActivityResult
                // later uses to find it.
                getFragmentManager().beginTransaction().add(android.R.id.content, detailsFragment).commit();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stops any DB selection the data source has in progress before this activity registers
        // for its callbacks.
        mDataSource.abortSelectingDataFromDB();
        mDataSource.addDelegate(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering on pause means the delegate callbacks below arrive only between onResume
        // and onPause.
        mDataSource.removeDelegate(this);
    }

    @Override
    public boolean isMultiPane() {
        return false;
    }

    @Override
    public boolean isMultiPaneAllowed() {
        //определеяем физический размер экрана в дюймах
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = dm.widthPixels, h = dm.heightPixels;
        // Density 1.0 corresponds to 160 dpi, so density*160 gives pixels per inch; on a 1080x1920
        // screen at density 3 that is 480, giving 2.25 x 4.0 in.
        float dens = dm.density * 160;//pixels per inch
        float wInInches = w/dens;
        float hInInches = h/dens;
        // Continuing the example, sqrt(2.25² + 4.0²) ≈ 4.59 in, so false; a 1280x800 screen at
        // density 1 gives 8 x 5 in and ≈ 9.43 in, so true.
        float diag = (float)Math.sqrt(wInInches*wInInches + hInInches*hInInches);
        if (diag >= 6.5f){//хватит ли места для двух панелей
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isSharingFromActivityAllowed(){
        return false;
    }

    @Override
    public boolean isActionUpdateAllowed() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_info, menu);
        // The base class's menu handling runs after menu_info has been inflated, so it sees those
        // items.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                retVal = true;
            break;
            case R.id.action_settings:
                // Request code 101 is the one onActivityResult checks for.
                startActivityForResult(new Intent(this, SettingsActivity.class), 101);
                retVal = true;
            break;
            case R.id.action_update:
                // Loads the package for the hotel stored in preferences with the current app
                // settings; progress comes back through the delegate callbacks below.
                mDataSource.loadPackage(HotelBasicInfo.restoreFromPrefs(this),
                        getAppSettings());
                retVal = true;
                break;
        }
        // Ids not handled here fall through to the base class.
        return retVal || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case 101:
                if (resultCode == RESULT_OK && data != null) {
                    // A missing "was_changed" extra counts as no change.
                    if (data.getBooleanExtra("was_changed", false)) {
                        RoomsDetailsFragment frag = (RoomsDetailsFragment)getFragmentManager().findFragmentById(android.R.id.content);
                        // If the fragment reports that it could not refresh for the new settings,
                        // the activity navigates up instead of staying.
                        if (frag != null && !frag.refreshContentWithNewSettings()){//меняем язык при помощи refresh()
                            NavUtils.navigateUpFromSameTask(this);
                        }
                    }
                }
            break;
        }
    }

    @Override
    protected String getItemToShareAsJSON() {
        // Nothing is offered for sharing, consistent with isSharingFromActivityAllowed returning
        // false.
        return null;
    }

    //region DataSourceDelegate methods
    @Override
    public void onStartRequestingForPackage() {
        updateLoadProgressVisibility();
    }

    @Override
    public void onPackageReady(GetCompressedPackageResponse packageData, boolean isLoadStarted) {
        AppUtils
                .logInfo("RoomsDetailsActivity: onPackageReady(). Version = "
                        + packageData.getContentVersion());
        // Hands the package and whether loading has already started to UpdateDialogActivity.
        UpdateDialogActivity.tryLaunchActivity(this, packageData, isLoadStarted);
    }

    @Override
    public void onStartLoadingPackage() {
        updateLoadProgressVisibility();
    }

    @Override
    public void onLoadingProgressEx(int stage, int progress, int nSuccessLoadedItems, int nTotalItems) {
        updateLoadProgressVisibility();
    }

    @Override
    public boolean onLoadPackageSucceeded(List<Map<String, long[]>> idMapsList, boolean languageListChanged) {
        // Passes straight through to the base implementation and returns its result.
        return super.onLoadPackageSucceeded(idMapsList, languageListChanged);
    }

    @Override
    public void onLoadPackageFailure(String errorMessage) {
        updateLoadProgressVisibility();
    }
    //endregion DataSourceDelegate methods
}
