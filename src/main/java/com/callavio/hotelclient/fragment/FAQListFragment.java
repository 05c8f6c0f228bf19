/*
 * Shows a module's FAQ entries in an ExpandableListView. Expanding a group makes it the selected
 * item reported to the host, and collapsing that group clears the selection. On resume it
 * registers as a DataSource delegate and requests the module's items. onItemSelected keeps the FAQ
 * items, and refreshContentWithNewSettings filters them to the current app language, rebuilds the
 * adapter and re-expands the selected entry. After a package load it navigates up if the module
 * was deleted, reloads if the module or an item of its type changed, or otherwise re-filters when
 * settings changed.
 */
package com.callavio.hotelclient.fragment;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.callavio.hotelclient.adapter.FAQListAdapter;
import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.model.ModuleItemFAQ;
import com.callavio.hotelclient.util.AppUtils;
import com.callavio.hotelinpocket_megapolis.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FAQListFragment extends BaseItemListFragment {

    private ListListenersHelper mListListeners = new ListListenersHelper();

    private List<ModuleItemFAQ> mItems;
    private ExpandableListView mListView;
    private FAQListAdapter mAdapter = null;
    private ModuleItemFAQ mCurrentSelectedItem;

    /**
     * Missing keys default to -1. A bundle without "module_type_id" therefore fails the FAQ type
     * check below.
     */
    public static FAQListFragment newInstance(Bundle arguments) {
        return newInstance(arguments.getLong("module_id", -1),
                arguments.getLong("module_type_id", -1),
                arguments.getLong("selectedItemId", -1));
    }

    public static FAQListFragment newInstance(long moduleId, long moduleTypeId, long selectedItemID) {
        // 15 - FAQ module type
        if (moduleTypeId != HotelModule.TYPE_ID_FAQ) {
            // Any other module type is rejected before a fragment is created.
            throw new IllegalArgumentException("Requested module type ID not supported. Must be FAQs.");
        }

        FAQListFragment fragment = new FAQListFragment();

        Bundle args = new Bundle();
        // These keys match the ones BaseItemListFragment.onCreate reads.
        args.putLong("module_id", moduleId);
        args.putLong("module_type_id", moduleTypeId);
        args.putLong("selected_item_id", selectedItemID);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept when the view is recreated. Reusing it means detaching it from
        // its previous parent first, if it still has one.
        if (mContent == null) {
            mContent = inflater.inflate(R.layout.fragment_faqs_list, container, false);
        } else if (mContent.getParent() != null) {
            ((ViewGroup)mContent.getParent()).removeView(mContent);
        }

        // The list and its listeners are bound again on each call, since the content view may be
        // reused.
        mListView = (ExpandableListView)mContent.findViewById(R.id.faqs_list);
        mListView.setEmptyView(mContent.findViewById(R.id.faqs_list_empty));
        mListView.setGroupIndicator(null);
        mListView.setOnChildClickListener(mListListeners);
        mListView.setOnGroupClickListener(mListListeners);
        mListView.setOnGroupExpandListener(mListListeners);
        mListView.setOnGroupCollapseListener(mListListeners);

        return mContent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts empty. Real items arrive through onItemSelected and
        // refreshContentWithNewSettings.
        mAdapter = new FAQListAdapter(mActivity, R.layout.faq_list_group, R.layout.faq_list_item, new ArrayList<ModuleItemFAQ>(), DataSource.getInstance(mActivity).getImageLoader());
        mListView.setAdapter(mAdapter);

        // The host is told only after the list has its adapter.
        mCallbacks.onFragmentCreated(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any pending DB selection is aborted before registering and requesting again.
        mDataSource.abortSelectingDataFromDB();
        mDataSource.addDelegate(this);
        mDataSource.selectItemsAsync(mModuleId, false);

        mActivity.updateLoadProgressVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered while paused, so no load callbacks reach the list in this state.
        mDataSource.removeDelegate(this);
    }
    
    @Override
    public void refreshContentWithNewSettings() {
        // Does nothing until items have arrived and the host has app settings.
        if(mActivity != null && mActivity.getAppSettings() != null && mItems != null){
            int currentLanguageId = mActivity.getAppSettings().getLanguageId();
            setLanguageId(currentLanguageId);
            List<ModuleItemFAQ> list = new ArrayList<ModuleItemFAQ>();
            int newPosition = -1;
            int index = 0;
            for(ModuleItemFAQ item : mItems){
                // setLanguage changes each item. Items with no used languageable for the language
                // are dropped, and newPosition counts only the items kept. For example, with A, B
                // and C, where B lacks the language and C is selected, the list is A, C and
                // newPosition is 1.
                item.setLanguage(currentLanguageId);
                if(item.getUsedLanguageable() != null){
                    list.add(item);
                    if(mSelectedItemId == item.getId()){
                        newPosition = index;
                    }
                    index++;
                }
            }
            mListView.setAdapter((ExpandableListAdapter)null);
            mAdapter = new FAQListAdapter(mActivity, R.layout.faq_list_group, R.layout.faq_list_item, list, DataSource.getInstance(mActivity).getImageLoader());
            mListView.setAdapter(mAdapter);
            // Expands the selected group and collapses any others. expandGroup fires
            // onGroupExpand, which reports the selection to the host again.
            if(newPosition > -1){
                for(int i = 0; i < list.size(); i++){
                    if(!mListView.isGroupExpanded(i) && i == newPosition){
                        mListView.expandGroup(newPosition, true);
                    } else if(mListView.isGroupExpanded(i) && i != newPosition){
                        mListView.collapseGroup(i);
                    }
                }
            } else {
                // collapseAll acts only when mCurrentSelectedItem is set.
                collapseAll();
            }
        }
    }
    
    public ModuleItemFAQ getCurrentSelectedItem(){
        return mCurrentSelectedItem;
    }

    private class ListListenersHelper implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener {

        @Override
        public void onGroupCollapse(int groupPosition) {
            AppUtils.logDebug("group collapse - groupPosition = " + groupPosition);
            // Collapsing the selected group resets the selection to -1 and null and reports null
            // to the host. Collapsing any other group changes nothing.
            ModuleItemFAQ item = (ModuleItemFAQ)mAdapter.getGroup(groupPosition);
            if(item.getId() == mSelectedItemId){
                mSelectedItemId = -1;
                mCurrentSelectedItem = null;
                mCallbacks.onItemSelected(mCurrentSelectedItem);
            }
        }

        @Override
        public void onGroupExpand(int groupPosition) {
            AppUtils.logDebug("group expand - groupPosition = " + groupPosition);
            ModuleItemFAQ item = (ModuleItemFAQ)mAdapter.getGroup(groupPosition);
            // Expanding always makes that group the selected item.
            mSelectedItemId = item.getId();
            mCurrentSelectedItem = item;
            mCallbacks.onItemSelected(mCurrentSelectedItem);
        }

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            AppUtils.logDebug("group click - groupPosition = " + groupPosition);
            ModuleItemFAQ item = (ModuleItemFAQ)mAdapter.getGroup(groupPosition);
            if(item.getId() != mSelectedItemId){
                collapseAll();
                mListView.expandGroup(groupPosition, true);
            } else {
                collapseAll();
            }

            return true;
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            AppUtils.logDebug("child click - groupPosition = " + groupPosition + ";  childPosition = " + childPosition);

            // Child clicks are consumed and only logged.
            return true;
        }
    }
    
    /**
     * Skipped when nothing is selected. Each collapse fires onGroupCollapse.
     */
    public void collapseAll(){
        if(mCurrentSelectedItem != null){
            for (int i = 0; i < mListView.getExpandableListAdapter().getGroupCount(); i++) {
                if (mListView.isGroupExpanded(i)) {
                    mListView.collapseGroup(i);
                }
            }
        }
    }

    @Override
    public boolean onLoadPackageSucceeded(List<Map<String, long[]>> affectedIdList, boolean needSettingsRefresh) {
        // Starts from the base result, which is false.
        boolean needReloadContent = super.onLoadPackageSucceeded(affectedIdList, needSettingsRefresh);

        boolean needGoBack = false;

        for (Map<String, long[]> idMap : affectedIdList) {
            // Keys are checked in this order, so each map counts under the first matching key
            // only.
            if (idMap.containsKey("mod_del")) {
                try {
                    // Element 0 of a module entry is the module ID. Exceptions such as a missing
                    // or empty array are swallowed, so one bad entry doesn't stop the scan.
                    long modId = idMap.get("mod_del")[0];
                    if (modId == mModuleId) {
                        AppUtils.logInfo("Callback for data load: this module was deleted - " + mModuleId);
                        needGoBack = true;
                    }
                } catch (Exception ex) {
                }
                
            } else if (idMap.containsKey("mod_upd")) {
                try {
                    long modId = idMap.get("mod_upd")[0];
                    if (modId == mModuleId) {
                        AppUtils.logInfo("Callback for data load: this module was updated - " + mModuleId);
                        needReloadContent = true;
                    }
                } catch (Exception ex) {
                }
                
            } else if (idMap.containsKey("item_del")  ||  idMap.containsKey("item_upd")) {
                try {
                    long[] idMapData = idMap.containsKey("item_del") ? idMap.get("item_del") : idMap.get("item_upd");
                    // Item entries hold the item ID at element 0 and its type ID at element 1. For
                    // example, item_upd → [42, 15] triggers a reload when mModuleTypeId is 15.
                    long typeId = idMapData[1];

                    if (typeId == mModuleTypeId) {
                        long itemId = idMapData[0];
                        AppUtils.logInfo("Callback for data load: this item was deleted or updated - typeId=" + typeId + ";  itemId=" + itemId);
                        needReloadContent = true;
                    }
                    
                } catch (Exception ex) {
                }
            }
        }
        
        // Going up takes priority over reloading, and reloading over re-filtering.
        if (needGoBack) {
            NavUtils.navigateUpFromSameTask(mActivity);
            
        } else if (needReloadContent) {
            // The reloaded items come back through onItemSelected, which re-filters them anyway.
            mDataSource.selectItemsAsync(mModuleId, false);
            
        } else if (needSettingsRefresh){
            AppUtils.logDebug(getClass().getSimpleName() + " - refresh content because contene language list was changed. New langId=" + mActivity.getAppSettings().getLanguageId());
            refreshContentWithNewSettings();
        }

        // Reports whether a reload was requested.
        return needReloadContent;
    }
    
    @Override
    public void onItemSelected(List<ModuleItemBasic> items, List<HotelModule> modulesDependFrom) {
        super.onItemSelected(items, modulesDependFrom);

        // Null lists are ignored and non-FAQ items skipped. If no item matches mSelectedItemId,
        // mCurrentSelectedItem keeps its earlier value.
        if(items != null){
            mItems = new ArrayList<ModuleItemFAQ>();
            for(ModuleItemBasic item : items){
                if(item instanceof ModuleItemFAQ){
                    mItems.add((ModuleItemFAQ)item);
                    if(item.getId() == mSelectedItemId){
                        mCurrentSelectedItem = (ModuleItemFAQ)item;
                    }
                }
            }
            refreshContentWithNewSettings();
        }
    }
}
