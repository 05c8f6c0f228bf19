/*
 * Shows the offers module as a list pane and a details pane. It uses two panes only on a large
 * screen held in landscape; otherwise it shows the list alone and opens details in
 * OffersDetailsActivity. Every selection path (list callbacks, back, reset) ends in showDetails,
 * which either swaps the fragment in pane_details or starts the details activity. The selected
 * offer's id lives in lastSelectedItemId, is saved across recreation, reaches the new list
 * fragment through the intent extras and is reapplied in onFragmentCreated once the list exists. A
 * language or settings change, seen on resume or returned from SettingsActivity, makes the list
 * refresh its content.
 */
package com.callavio.hotelclient;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.fragment.BaseItemListFragment;
import com.callavio.hotelclient.fragment.OffersDetailsFragment;
import com.callavio.hotelclient.fragment.OffersListFragment;
import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.ModuleItemOffer;
import com.callavio.hotelinpocket_megapolis.R;

public class OffersActivity extends BaseModuleActivity implements BaseItemListFragment.Callbacks {

    /**
     * Id of the offer last shown, with -1 meaning none; only positive values are reselected in
     * onFragmentCreated.
     */
    private long lastSelectedItemId = -1;

    public OffersActivity() {
        super(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screens below the 6.5 inch threshold of isMultiPaneAllowed are locked to portrait, so
        // only large devices can reach the landscape two-pane layout.
        setRequestedOrientation(isMultiPaneAllowed() ?
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_2pane);
        // Read the saved id before the list fragment is built, because
        // instantiateOffersListFragment passes it on to the list.
        if (savedInstanceState != null) {
            lastSelectedItemId = savedInstanceState.getLong("selected_room_id", -1);
        }
        // The list is replaced on every onCreate, so a list fragment the fragment manager restored
        // is swapped for a new one built from the current extras, including the id just read.
        instantiateOffersListFragment();

        // In single-pane mode the details container is hidden so the list takes the whole screen.
        if (!isMultiPane())
            findViewById(R.id.pane_details).setVisibility(View.GONE);

        // With no offer, showDetails puts an empty details fragment into pane_details in two-pane
        // mode. In single-pane mode it removes a details fragment the fragment manager may have
        // restored from an earlier two-pane layout.
        showDetails(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Preferences are reloaded first so the language comparison below uses the current value;
        // the list refreshes only when its language differs.
        getAppSettings().updateFromPrefs();
        OffersListFragment listFromPane = (OffersListFragment)getFragmentManager().findFragmentById(R.id.pane_list);
        if (listFromPane != null && listFromPane.getCurrentLanguageId() != getAppSettings().getLanguageId()) {
            listFromPane.refreshContentWithNewSettings();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back.
        outState.putLong("selected_room_id", lastSelectedItemId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        BaseItemListFragment listFragment = (BaseItemListFragment)getFragmentManager()
                .findFragmentById(R.id.pane_list);
        // The list is rebuilt only when pane_list is empty; since setIntent is not called, the
        // rebuilt list still takes its extras from the intent that started the activity.
        if (listFragment == null)
            instantiateOffersListFragment();
    }

    private void instantiateOffersListFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The id is written into the activity's own intent so the list fragment receives it as
        // "selectedItemId" among its arguments.
        getIntent().putExtra("selectedItemId", lastSelectedItemId);
        ft.replace(R.id.pane_list, OffersListFragment.newInstance(getIntent().getExtras()));
        ft.commit();
    }

    @Override
    public boolean isMultiPane() {
        // Two panes need both a large screen and landscape; a large tablet in portrait gets the
        // single-pane layout.
        return isMultiPaneAllowed() && (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public boolean isMultiPaneAllowed() {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        int w = dm.widthPixels;
        int h = dm.heightPixels;

        // The pixel diagonal divided by density times 160 estimates the size in inches at the 160
        // dpi baseline. For example, 1280x800 at density 1.0 gives about 1509/160 = 9.4 inches
        // (allowed), while 1080x1920 at density 3.0 gives about 2203/480 = 4.6 inches (not
        // allowed).
        float diagInches = (float)Math.sqrt(w*w + h*h)/(dm.density*160);
        return diagInches >= 6.5f;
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
        // A missing details fragment or a fragment without an offer throws NullPointerException,
        // which is caught, so the method then returns null.
        String result = null;
        try {
            OffersDetailsFragment details = (OffersDetailsFragment)getFragmentManager()
                    .findFragmentById(R.id.pane_details);
            result = details.getOffer().toJson();
        } catch (NullPointerException ignored) {}

        return result;
    }

    /**
     * Shows the given offer, or clears the details when offer is null. A null offer leaves
     * lastSelectedItemId unchanged, so clearing keeps the last id for the next state save.
     */
    public void showDetails(ModuleItemOffer offer) {
        if (offer != null)
            lastSelectedItemId = offer.getId();

        OffersDetailsFragment details = (OffersDetailsFragment)getFragmentManager()
                .findFragmentById(R.id.pane_details);
        if (isMultiPane()) {
            // The fragment is rebuilt only when none exists or it holds a different offer, so
            // reselecting the offer already shown does not replace it.
            if (details == null || !details.isSameOffer(offer)) {
                if (offer != null) {
                    details = OffersDetailsFragment.newInstance(offer.toJson(),
                            HotelModule.TYPE_ID_OFFERS,
                            getModuleId(), getLangsExtraParameter());
                }
                else {
                    // A null offer still installs an empty details fragment that occupies the
                    // pane.
                    details = OffersDetailsFragment.newInstance(null);
                }
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.pane_details, details);
                ft.commit();
            }
        }
        else {
            if (offer != null) {
                // The offer travels as JSON. "module_type_id" carries this activity's module type,
                // while "moduleTypeId" is fixed to the offers type; OffersDetailsActivity builds
                // its fragment from these extras.
                Intent intentToLaunch = new Intent(this, OffersDetailsActivity.class);
                intentToLaunch.putExtra("module_id", getModuleId());
                intentToLaunch.putExtra("module_type_id", getModuleTypeId());
                intentToLaunch.putStringArrayListExtra("module_languages", getLangsExtraParameter());

                intentToLaunch.putExtra("offer", offer.toJson());
                intentToLaunch.putExtra("moduleTypeId", HotelModule.TYPE_ID_OFFERS);

                startActivity(intentToLaunch);
            }
            else {
                // In single-pane mode a null offer launches nothing and removes any details
                // fragment left in pane_details.
                if (details != null)
                    getFragmentManager().beginTransaction().remove(details).commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation simply finishes, returning to whatever started this activity.
                finish();
                result = true;
                break;

            case R.id.action_update:
                // Starts a package load with the hotel info stored in preferences; progress
                // reaches this activity through onNeedUpdateProgressVisibility.
                mDataSource.loadPackage(HotelBasicInfo.restoreFromPrefs(this), getAppSettings());
                break;

            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                // Request code 101 is matched in onActivityResult.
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
                // Acts only when SettingsActivity returned RESULT_OK with "was_changed" true;
                // other results and request codes end after the super call.
                if (resultCode == RESULT_OK && data != null) {
                    if (data.getBooleanExtra("was_changed", false)) {
                        OffersListFragment listFragment = (OffersListFragment)getFragmentManager()
                                .findFragmentById(R.id.pane_list);
                        if (listFragment != null) {
                            listFragment.refreshContentWithNewSettings();
                        }
                    }
                }
                break;
        }
    }


    @Override
    public void onBackPressed() {
        OffersDetailsFragment details = (OffersDetailsFragment)getFragmentManager()
                .findFragmentById(R.id.pane_details);
        // Back finishes unless the two-pane layout shows an offer. In that case the first press
        // clears the details and the list selection, and a second press finishes.
        if (!isMultiPane() || details == null || details.getOffer() == null)
            finish();
        else {
            OffersListFragment listFragment = (OffersListFragment) getFragmentManager()
                    .findFragmentById(R.id.pane_list);
            showDetails(null);
            if (listFragment != null)
                listFragment.resetSelection();

        }
    }

    @Override
    public void onItemSelected(Object item) {
        // Accepts a ModuleItemOffer, or null, which clears the details; other item types are
        // ignored.
        if ((item != null && item instanceof ModuleItemOffer) || item == null) {
            ModuleItemOffer offer = (ModuleItemOffer)item;
            showDetails(offer);
        }
    }

    /**
     * Typed selections are ignored for offers.
     */
    @Override
    public void onTypedItemSelected(Object item, boolean typeNameAllowed) {

    }

    @Override
    public void onResetSelection() {
        showDetails(null);
    }

    @Override
    public void onNeedUpdateProgressVisibility(DataSource ds) {
        updateLoadProgressVisibility();
    }

    @Override
    public void onNeedReloadAppSettings() {
        // Preferences are reloaded before the title is rebuilt, so the title is built from current
        // settings.
        getAppSettings().updateFromPrefs();
        updateActionBarTitle();
    }

    @Override
    public void onFragmentCreated(BaseItemListFragment fragment) {
        // Runs when the list fragment reports its creation and restores the saved selection only
        // for a positive id, so the default -1 selects nothing.
        if (fragment instanceof OffersListFragment && lastSelectedItemId > 0) {
            ((OffersListFragment)fragment).selectOfferById(lastSelectedItemId);
        }
    }

}
