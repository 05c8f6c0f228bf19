/*
 * Shows FAQ items in the list pane of a two-pane layout, hides the details pane, and keeps the id
 * of the last selected FAQ item across recreation. The id is saved in the instance state, passed
 * to FAQListFragment through the intent extras, and updated by the fragment's selection callbacks.
 * The fragment refreshes its content after a settings change, whether found on resume by comparing
 * language ids or reported back by SettingsActivity. Back first collapses an open item and only
 * then closes the activity.
 */
package com.callavio.hotelclient;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.fragment.BaseItemListFragment;
import com.callavio.hotelclient.fragment.FAQListFragment;
import com.callavio.hotelclient.model.HotelBasicInfo;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.model.ModuleItemFAQ;
import com.callavio.hotelinpocket_megapolis.R;

public class FaqActivity extends BaseModuleActivity implements BaseItemListFragment.Callbacks {

	/**
	 * -1 means no FAQ item is selected; onItemSelected sets this and onSaveInstanceState persists
	 * it.
	 */
	private long lastSelectedItemId = -1L;

	public FaqActivity() {
		super(Window.FEATURE_INDETERMINATE_PROGRESS);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_2pane);
		
		View detailsPane = findViewById(R.id.pane_details);
		detailsPane.setVisibility(View.GONE);
		
		if(savedInstanceState != null) {
			// Reads the id back from the key onSaveInstanceState writes, so a recreated activity
			// reopens the same item.
			lastSelectedItemId = savedInstanceState.getLong("selected_room_id", -1L);
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Writes the id into the launching intent so the extras handed to the fragment carry it as
		// "selectedItemId"; without this line the fragment gets no selection.
		getIntent().putExtra("selectedItemId", lastSelectedItemId);
		ft.replace(R.id.pane_list, FAQListFragment.newInstance(getIntent().getExtras()));
		ft.commit();

	}

	@Override
	protected void onResume() {
		super.onResume();
		getAppSettings().updateFromPrefs();
		FAQListFragment f = (FAQListFragment)getFragmentManager().findFragmentById(R.id.pane_list);
		// Refreshes only when the language the fragment last loaded differs from the one just read
		// from preferences, so a plain resume does not reload.
		if(f != null && f.getCurrentLanguageId() != getAppSettings().getLanguageId()) {
			f.refreshContentWithNewSettings();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("selected_room_id", lastSelectedItemId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_info, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	protected String getItemToShareAsJSON() {
		return null;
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flResult = true;
		switch (item.getItemId()) {
		case R.id.action_update:
			// The hotel info is read back from preferences here rather than held by this activity.
			mDataSource.loadPackage(HotelBasicInfo.restoreFromPrefs(this), getAppSettings());
			break;
		case R.id.action_settings:
			Intent i = new Intent(this, SettingsActivity.class);
			// Request code 101 is matched in onActivityResult.
			startActivityForResult(i, 101);
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			flResult = super.onOptionsItemSelected(item);
			break;
		}
		return flResult;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 101:
			// Refreshes only when settings report a change through the "was_changed" extra.
			if (resultCode == RESULT_OK 
					&& data != null
					&& data.getBooleanExtra("was_changed", false)) {
				FAQListFragment f = (FAQListFragment) getFragmentManager().findFragmentById(R.id.pane_list);
				if(f != null) {
					f.refreshContentWithNewSettings();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		FAQListFragment f = (FAQListFragment) getFragmentManager().findFragmentById(R.id.pane_list);
		// With an item open, Back collapses it instead of leaving, and a second Back then
		// finishes.
		if(f != null && f.getCurrentSelectedItem() != null) {
			f.collapseAll();
		}
		else {
			finish();
		}
	}
	
	@Override
	public void onTypedItemSelected(Object item, boolean typeNameAllowed) {
		// empty
	}

	@Override
	public void onItemSelected(Object item) {
		// Non-FAQ items leave the stored id as it was, while null clears it to -1.
		if (item != null && (item instanceof ModuleItemFAQ)) {
			lastSelectedItemId = ((ModuleItemBasic) item).getId();
		}
		else if(item == null) {
			lastSelectedItemId = -1L;
		}
	}

	@Override
	public void onResetSelection() {
		// empty
	}

	@Override
	public void onFragmentCreated(BaseItemListFragment fragment) {
		// empty
	}
	
	@Override
	public void onNeedUpdateProgressVisibility(DataSource ds) {
		updateLoadProgressVisibility();
	}
	
	@Override
	public void onNeedReloadAppSettings() {
		getAppSettings().updateFromPrefs();
		updateActionBarTitle();
	}

}
