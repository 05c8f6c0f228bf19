/*
 * Presents the rooms module, whose entries are rooms and facilities, and picks the list fragment
 * by layout: RoomsListExpanderFragment in two-pane mode and RoomsListFlipperFragment otherwise,
 * with the choice remade whenever the list is built. Selections from either list arrive through
 * the Callbacks methods and end in showDetails. It either fills pane_details with a
 * RoomsDetailsFragment or starts RoomsDetailsActivity, passing along whether the item's type name
 * may be shown. The last selected id survives recreation through the saved state but is reapplied
 * only to the expander list. Back first steps back inside the flipper list or clears the two-pane
 * details before the activity finishes.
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
import com.callavio.hotelclient.fragment.RoomsDetailsFragment;
import com.callavio.hotelclient.fragment.RoomsListExpanderFragment;
import com.callavio.hotelclient.fragment.RoomsListFlipperFragment;
import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.model.ModuleItemFacility;
import com.callavio.hotelclient.model.ModuleItemRoom;
import com.callavio.hotelinpocket_megapolis.R;

/**
 * An activity representing a list of Rooms. This activity has different presentations for handset
 * and tablet-size devices. On handsets, the activity presents a list of items, which when touched,
 * lead to a {@link com.callavio.hotelclient.RoomsDetailsActivity} representing item details. On
 * tablets, the activity presents the list of items and item details side-by-side using two vertical
 * panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a {@link com.callavio.hotelclient.fragment.RoomsListExpanderFragment}
 * or a {@link RoomsListFlipperFragment} and the item details (if present) is a
 * {@link RoomsDetailsFragment}.
 * <p>
 * This activity also implements the required {@link BaseItemListFragment.Callbacks}
 * interface to listen for item selections.
 */
public class RoomsActivity extends BaseModuleActivity implements
        BaseItemListFragment.Callbacks {

    /**
     * Id of the room or facility last shown, with -1 meaning none; it is saved in
     * onSaveInstanceState and reselected only in the expander list.
     */
    private long lastSelectedItemId = -1;

    public RoomsActivity() {
        super(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screens below the 6.5 inch threshold are locked to portrait, so only large devices reach
        // the landscape two-pane layout.
        setRequestedOrientation(isMultiPaneAllowed() ?
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_2pane);
        if (savedInstanceState != null) {
            // Read before the list is built so the id is in place when onFragmentCreated runs.
            lastSelectedItemId = savedInstanceState.getLong("selected_room_id", -1);
        }
        // isMultiPane at this moment decides whether the expander or the flipper list is
        // installed.
        instantiateRoomsListFragment();

        // In single-pane mode the details container is hidden so the list fills the screen.
        if (!isMultiPane())
            findViewById(R.id.pane_details).setVisibility(View.GONE);

        // Starts with no selection: an empty details fragment in two-pane mode, and no change in
        // single-pane mode.
        showDetails(null, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getAppSettings().updateFromPrefs();
        BaseItemListFragment listFragment;
        // The cast follows the current layout, matching the kind instantiateRoomsListFragment
        // installs for the same mode. The language check then triggers a refresh only when the
        // list's language is out of date.
        if (isMultiPane())
            listFragment = (RoomsListExpanderFragment)getFragmentManager()
                    .findFragmentById(R.id.pane_list);
        else
            listFragment = (RoomsListFlipperFragment)getFragmentManager()
                    .findFragmentById(R.id.pane_list);

        if (listFragment != null && listFragment.getCurrentLanguageId() != getAppSettings().getLanguageId()) {
            listFragment.refreshContentWithNewSettings();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Key shared with onCreate.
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
        // Rebuilds the list only when pane_list is empty.
        if (listFragment == null)
            instantiateRoomsListFragment();
    }

    private void instantiateRoomsListFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Unlike the offers list, the selected id is not put into the extras; the expander gets it
        // later through onFragmentCreated.
        ft.replace(R.id.pane_list, isMultiPane() ? RoomsListExpanderFragment.newInstance(getIntent().getExtras()) :
                RoomsListFlipperFragment.newInstance(getIntent().getExtras()));
        ft.commit();
    }

    @Override
    public boolean isMultiPane() {
        // Two panes need both a large screen and landscape orientation.
        return isMultiPaneAllowed() && (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public boolean isMultiPaneAllowed() {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        int w = dm.widthPixels;
        int h = dm.heightPixels;

        // The pixel diagonal over density times 160 estimates inches. For example, 800x1280 at
        // density 1.5 gives about 1509/240 = 6.3 inches, just under 6.5, so that screen stays
        // single-pane.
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
        // Rooms offer no item sharing, so this always returns null.
        return null;
    }

    /**
     * Shows a room or facility, or clears the details when item is null; typeNameAllowed is passed
     * unchanged to the fragment or activity. A null item leaves lastSelectedItemId as it was.
     */
    public void showDetails(ModuleItemBasic item, boolean typeNameAllowed) {
        if (item != null)
            lastSelectedItemId = item.getId();

        if (isMultiPane()) {
            RoomsDetailsFragment details = (RoomsDetailsFragment)getFragmentManager()
                    .findFragmentById(R.id.pane_details);
            // The fragment is rebuilt only when none exists or it holds a different item, so
            // reselecting the shown item keeps it.
            if (details == null || !details.isSameRoomOrFacility(item)) {
                if (item != null) {
                    // Rooms and facilities are serialized with their own module type ids; any
                    // other non-null item, like null, gives an empty details fragment.
                    if (item instanceof ModuleItemRoom) {
                        ModuleItemRoom room = (ModuleItemRoom) item;
                        details = RoomsDetailsFragment.newInstance(room.toJson(),
                                HotelModule.TYPE_ID_ROOMS,
                                getModuleId(), typeNameAllowed, getLangsExtraParameter());
                    } else if (item instanceof ModuleItemFacility) {
                        ModuleItemFacility facility = (ModuleItemFacility) item;
                        details = RoomsDetailsFragment.newInstance(facility.toJson(),
                                HotelModule.TYPE_ID_FACILITIES,
                                getModuleId(), typeNameAllowed, getLangsExtraParameter());
                    }
                    else {
                        details = RoomsDetailsFragment.newInstance(null);
                    }
                }
                else {
                    details = RoomsDetailsFragment.newInstance(null);
                }
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.pane_details, details);
                ft.commit();
            }
        }
        else {
            // In single-pane mode a null item launches nothing and changes no fragment.
            if (item != null) {
                Intent intentToLaunch = new Intent(this, RoomsDetailsActivity.class);
                intentToLaunch.putExtra("module_id", getModuleId());
                intentToLaunch.putExtra("module_type_id", getModuleTypeId());
                intentToLaunch.putExtra("type_name_allowed", typeNameAllowed);
                intentToLaunch.putStringArrayListExtra("module_languages", getLangsExtraParameter());

                // The item JSON is stored under "room" or "facility" according to its type, with
                // "moduleTypeId" set to match; an item of another type is launched with the common
                // extras only.
                if (item instanceof ModuleItemRoom) {
                    ModuleItemRoom room = (ModuleItemRoom) item;
                    intentToLaunch.putExtra("room", room.toJson());
                    intentToLaunch.putExtra("moduleTypeId", HotelModule.TYPE_ID_ROOMS);
                } else if (item instanceof ModuleItemFacility) {
                    ModuleItemFacility facility = (ModuleItemFacility) item;
                    intentToLaunch.putExtra("facility", facility.toJson());
                    intentToLaunch.putExtra("moduleTypeId", HotelModule.TYPE_ID_FACILITIES);
                }

                startActivity(intentToLaunch);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation finishes, returning to whatever started this activity.
                finish();
                result = true;
                break;

            case R.id.action_update:
                // Starts a package load with the hotel info stored in preferences.
                mDataSource.loadPackage(HotelBasicInfo.restoreFromPrefs(this), getAppSettings());
                break;

            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                // Request code 101 is matched in onActivityResult of the base class or its
                // subclasses.
                startActivityForResult(settingsIntent, 101);
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    public void onBackPressed() {
        RoomsDetailsFragment details = (RoomsDetailsFragment)getFragmentManager()
                .findFragmentById(R.id.pane_details);
        BaseItemListFragment listFragment = (BaseItemListFragment)getFragmentManager()
                .findFragmentById(R.id.pane_list);

        // In single-pane mode, back first asks the flipper list to moveBack and finishes only when
        // that returns false or the list is missing or not a flipper. In two-pane mode with no
        // item shown, back finishes; with an item shown, it clears the details and resets the
        // expander selection, and a later press finishes.
        if (!isMultiPane() || details == null || details.getRoomOrFacility() == null) {
            if (isMultiPane() || listFragment == null || !(listFragment instanceof RoomsListFlipperFragment)
                    || !((RoomsListFlipperFragment) listFragment).moveBack())
                finish();
        }
        else {
            showDetails(null, false);
            if (listFragment != null && listFragment instanceof RoomsListExpanderFragment)
                ((RoomsListExpanderFragment)listFragment).resetSelection();

        }
    }

    @Override
    public void onItemSelected(Object item) {
        // Plain selections always allow the type name; null and other item types are ignored, so a
        // null here does not clear the details.
        if (item != null &&
                (item instanceof ModuleItemRoom || item instanceof ModuleItemFacility)) {
            ModuleItemBasic room = (ModuleItemBasic)item;
            showDetails(room, true);
        }
    }

    @Override
    public void onTypedItemSelected(Object item, boolean typeNameAllowed) {
        // Same filter as onItemSelected, but the type-name flag comes from the list.
        if (item != null &&
                (item instanceof ModuleItemRoom || item instanceof ModuleItemFacility)) {
            ModuleItemBasic room = (ModuleItemBasic)item;
            showDetails(room, typeNameAllowed);
        }
    }

    @Override
    public void onResetSelection() {
        // A reset from the list clears the details the same way back does.
        showDetails(null, false);
    }

    @Override
    public void onNeedUpdateProgressVisibility(DataSource mDataSource) {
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
        // Only the expander list is reselected, and only for a positive id; the flipper list
        // starts without a selection.
        if (fragment instanceof RoomsListExpanderFragment && lastSelectedItemId > 0) {
            ((RoomsListExpanderFragment)fragment).selectRoomById(lastSelectedItemId);
        }
    }
}
