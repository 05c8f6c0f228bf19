/*
 * Lists the offers of one hotel module and tracks which one is selected. onResume registers the
 * fragment as a data source delegate and requests the module's items. The list passed to
 * onItemSelected is filtered to offers; refreshContentWithNewSettings then keeps only offers
 * translated into the current language, and populateData rebuilds the adapter and restores the
 * selection by item id. In multi-pane mode, each restored or matched selection is forwarded
 * through mCallbacks, and clicks are forwarded in every mode. onLoadPackageSucceeded reacts to
 * data-load notifications by finishing the activity, reloading, or re-filtering for a new
 * language.
 */
package com.callavio.hotelclient.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.callavio.hotelclient.adapter.BaseItemListAdapter;
import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.LanguageItemDescription;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.model.ModuleItemOffer;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OffersListFragment extends BaseItemListFragment {
	private OffersListAdapter mAdapter;
	/**
	 * Adapter position of the selection, -1 for none; saved as curChoice in single-pane mode.
	 */
	private int mCurrentPosition = -1;
	private ListView mListView;
	
	public static OffersListFragment newInstance(Bundle args){
		// Missing keys default to -1, so a bundle without module_type_id fails the type check and
		// throws.
		return newInstance(args.getLong("module_id", -1), args.getLong("module_type_id", -1), args.getLong("selectedItemId", -1));
	}
	public static OffersListFragment newInstance(long moduleId, long moduleTypeId, long selectedItemId){
		if (moduleTypeId != HotelModule.TYPE_ID_OFFERS){
			throw new IllegalArgumentException("Requested module type ID not supported. Must be OFFERS.");
		}else{
			OffersListFragment f = new OffersListFragment();
			Bundle b = new Bundle();
			b.putLong("module_id", moduleId);
			b.putLong("module_type_id", moduleTypeId);
			b.putLong("selected_item_id", selectedItemId);
			f.setArguments(b);
			return f;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The content view is reused across view recreation and detached from any previous parent
		// first.
		if (mContent == null){
		mContent = inflater.inflate(R.layout.fragment_offers_list, container, false);
		}else if (mContent.getParent() != null){
		((ViewGroup)mContent.getParent()).removeView(mContent);
		}
		mListView = ((ListView)mContent.findViewById(R.id.offers_list));
		mListView.setEmptyView(mContent.findViewById(R.id.offers_list_empty));		
		mListView.setOnItemClickListener(mListClickListener);
		return mContent;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts with an empty list that populateData later replaces. In multi-pane mode the
		// adapter changes the background of selected rows, and the list gets a divider background.
		mAdapter = new OffersListAdapter(mActivity, R.layout.extended_list_item, new ArrayList<ModuleItemBasic>(), mActivity.isMultiPane());
		mListView.setAdapter(mAdapter);
		mListView.setBackgroundResource(mActivity.isMultiPane() ? R.drawable.pane_divider : 0);
		if (savedInstanceState != null)
			mCurrentPosition = savedInstanceState.getInt("curChoice", -1);
		mCallbacks.onFragmentCreated(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Any pending database selection is aborted before the fragment registers and asks again;
		// onPause removes the registration.
		mDataSource.abortSelectingDataFromDB();
		mDataSource.addDelegate(this);
		mDataSource.selectItemsAsync(mModuleId, true);
		mActivity.updateLoadProgressVisibility();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mDataSource.removeDelegate(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The position is saved only in single-pane mode; otherwise populateData restores the
		// selection from mSelectedItemId.
		if (mActivity != null && !mActivity.isMultiPane())
			outState.putInt("curChoice", mCurrentPosition);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Clears both the id and the position, so populateData will not reselect anything.
	 */
	public void resetSelection() {
		mSelectedItemId = -1;
		mCurrentPosition = -1;
		if (mAdapter != null)
			mAdapter.setSelection(-1);
		
	}

	/**
	 * Scans all rows without stopping at the first match. With duplicate ids the last match wins,
	 * and in multi-pane mode each match fires onItemSelected.
	 */
	public void selectOfferById(long offerId) {
		if (mAdapter != null){
			for (int i = 0; i < mAdapter.getCount(); i++){
				if (mAdapter.getItem(i).getId() == offerId){
					mSelectedItemId = offerId;
					mCurrentPosition = i;
					mAdapter.setSelection(mCurrentPosition);
					mAdapter.notifyDataSetChanged();
					if (mActivity.isMultiPane())
					mCallbacks.onItemSelected(mAdapter.getItem(mCurrentPosition));
				}
			}
		}
	}


	/*** implementation *****/
	
	private List<ModuleItemBasic> mItems;

	
	AdapterView.OnItemClickListener mListClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Records both position and id; populateData uses the id to restore the selection
			// after the list is rebuilt.
			mCurrentPosition = position;
			mAdapter.setSelection(position);
			ModuleItemBasic item = ((OffersListAdapter)parent.getAdapter()).getItem(position);
	        mSelectedItemId = item.getId();
			mCallbacks.onItemSelected(item);
		}
	};

	@Override
	public void refreshContentWithNewSettings() {
		// Does nothing until items have been delivered. Each offer is switched to the current
		// language and dropped when it has no translation.
		if (mActivity != null && mActivity.getAppSettings() != null && mItems != null){
			int langId = mActivity.getAppSettings().getLanguageId();
			setLanguageId(langId);
			List<ModuleItemBasic> filteredItems = new ArrayList<>();
			ModuleItemOffer offer;
			for (ModuleItemBasic item : mItems){
				offer = (ModuleItemOffer)item;
				offer.setLanguage(langId);
				if (offer.getUsedLanguageable() != null)
					filteredItems.add(offer);
			}
			
			populateData(filteredItems);
			
		}
	}
	
	/**
	 * A new adapter is built on each call, so the selection is restored here by id. Example: rows
	 * with ids 5, 9 and 12 and mSelectedItemId 9 give position 1. If id 9 is absent, the position
	 * stays -1 and, in multi-pane mode, onItemSelected is called with null.
	 */
	private void populateData(List<ModuleItemBasic> items) {
		mAdapter = new OffersListAdapter(mActivity, R.layout.extended_list_item, items, mActivity.isMultiPane());
		mListView.setAdapter(mAdapter);
		if (mSelectedItemId > -1){
			int pos = 0;
			mCurrentPosition = -1;
			for (ModuleItemBasic item : items){
				if (item.getId() == mSelectedItemId){
					mCurrentPosition = pos;
					break;
				}else
					pos++;
			}
			
			if (mCurrentPosition < items.size() && mCurrentPosition > -1){
		        mAdapter.setSelection(mCurrentPosition);
		        if (mActivity.isMultiPane()){
		        	mListView.setSelection(mCurrentPosition);
		        	mCallbacks.onItemSelected(mAdapter.getItem(mCurrentPosition));
		        }
			}else{
				if (mActivity.isMultiPane()){
				mCallbacks.onItemSelected(null);
				}
			}
		}
	}
	
	@Override
	public boolean onLoadPackageSucceeded(List<Map<String, long[]>> pack, boolean isContentLanguageListUpdated) {
		boolean flNeedUpdate = super.onLoadPackageSucceeded(pack, isContentLanguageListUpdated);
		boolean flDeleted = false;
        for (Map<String, long[]> map : pack){	
        	if (map.containsKey("mod_del")){
				// A null or too-short array throws inside the try block, and that map is skipped
				// silently.
				try{
					if (map.get("mod_del")[0] == mModuleId){
						AppUtils.logInfo("Callback for data load: this module was deleted - "+mModuleId);
						flDeleted = true;
					}
				}catch(Exception e){
				}
        	}else if (map.containsKey("mod_upd")){
        		try{
        			if (map.get("mod_upd")[0] == mModuleId){
            			AppUtils.logInfo("Callback for data load: this module was updated - "+mModuleId);
            			flNeedUpdate = true;
            		}
        		}catch(Exception e){
				}
        	}else if (map.containsKey("item_del") || map.containsKey("item_upd")){
        		try{
        			//ids have the same layout for deleted and updated items: [itemId, typeId]
        			long[]ids = map.containsKey("item_del") ? map.get("item_del") : map.get("item_upd");
        			// Item changes are matched by type id alone, so a change to any offer item
        			// triggers a reload.
        			if (ids[1] == mModuleTypeId){
            			AppUtils.logInfo("Callback for data load: this item was deleted or updated - typeId="+ids[1]+";  itemId="+ids[0]);
            			flNeedUpdate = true;
            		}
        		}catch(Exception e){
        		}
        	}
        }
        if (flDeleted){
			mActivity.finish();
		}else
			if (flNeedUpdate)
				mDataSource.selectItemsAsync(mModuleId, true);
			else if (isContentLanguageListUpdated){
				AppUtils.logDebug(this.getClass().getSimpleName()+" - refresh content because contene language list was changed. New langId="+mActivity.getAppSettings().getLanguageId());
				refreshContentWithNewSettings();				
			}
		return flNeedUpdate;
	}
	
	@Override
	public void onItemSelected(List<ModuleItemBasic> items, List<HotelModule> dependFromModules) {
		super.onItemSelected(items, dependFromModules);
		// A null list leaves the current items untouched; otherwise non-offer items are discarded
		// before the refresh.
		if (items != null){
			mItems = new ArrayList<>();
			for (ModuleItemBasic item : items){
				if (item instanceof ModuleItemOffer)
				mItems.add(item);
			}	
			refreshContentWithNewSettings();
		}
	}
	
	/*** adapter ******/
	private class OffersListAdapter extends BaseItemListAdapter{

		public OffersListAdapter(Context context, int textViewResourceId,
				List<ModuleItemBasic> objects, boolean changeItemBackgroundOnSelect) {
			super(context, textViewResourceId, objects, changeItemBackgroundOnSelect);
		}

		@Override
		protected void populateItemData(ItemHolder viewHolder, ModuleItemBasic item) {
			if (item instanceof ModuleItemOffer){
				ModuleItemOffer itemOffer = (ModuleItemOffer)item;
				if (itemOffer.getUsedLanguageable() != null){
					LanguageItemDescription tLang = (LanguageItemDescription)itemOffer.getUsedLanguageable();
					viewHolder.getName().setText(tLang.getName());
					viewHolder.getDescription().setText(tLang.getShortDescription());
					viewHolder.getDescription().setVisibility(TextUtils.isEmpty(tLang.getShortDescription())?View.GONE:View.VISIBLE);
					viewHolder.getIcon().setVisibility(View.VISIBLE);
					DataSource.getInstance(getContext()).getImageLoader().loadImage(itemOffer.getIconSmall(), viewHolder.getIcon(), getListIconSize(), viewHolder.getIconProgress(), false);
				}else{
					viewHolder.getName().setText("not translated");
					viewHolder.getDescription().setVisibility(View.GONE);
					viewHolder.getIcon().setVisibility(View.INVISIBLE);
				}
			}else{
				throw new IllegalArgumentException("This adapter can accept only ModuleItemOffer items");
			}
		}
		
	}


}
