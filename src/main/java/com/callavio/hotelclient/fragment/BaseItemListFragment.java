/*
 * Base for fragments that list a module's items. It requires the host activity to implement
 * Callbacks and reads the module ID, type ID and selected item ID from the arguments. It also
 * serves as a DataSource delegate. Most loading callbacks only ask the host to refresh its
 * progress display. A ready package goes to UpdateDialogActivity while the fragment is attached,
 * and a successful load asks the host to reload app settings when flagged. Subclasses extend
 * onLoadPackageSucceeded and onItemSelected to react to new data.
 */
package com.callavio.hotelclient.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.callavio.hotelclient.BaseActionBarActivity;
import com.callavio.hotelclient.UpdateDialogActivity;
import com.callavio.hotelclient.coredata.DataSource;
import com.callavio.hotelclient.model.HotelModule;
import com.callavio.hotelclient.model.ModuleItemBasic;
import com.callavio.hotelclient.transfer.json.GetCompressedPackageResponse;
import com.callavio.hotelclient.util.AppUtils;

import java.util.List;
import java.util.Map;

abstract public class BaseItemListFragment extends Fragment implements DataSource.DataSourceDelegate {

    abstract public void refreshContentWithNewSettings();
    
    /**
     * Implemented by the host activity and checked in onAttach.
     */
    public interface Callbacks {
        void onFragmentCreated(BaseItemListFragment fragment);
        void onItemSelected(Object item);
        void onTypedItemSelected(Object item, boolean typeNameAllowed);
        void onResetSelection();
        void onNeedReloadAppSettings();
        void onNeedUpdateProgressVisibility(DataSource dataSource);
    }

    protected Callbacks mCallbacks = null;
    protected BaseActionBarActivity mActivity = null;

    protected View mContent;
    protected long mSelectedItemId;
    protected long mModuleId;
    protected long mModuleTypeId;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BaseActionBarActivity)activity;

        // The cast to BaseActionBarActivity comes first, so a host that is not one fails with
        // ClassCastException before this check runs.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A shared DataSource instance obtained for the host activity.
        mDataSource = DataSource.getInstance(getActivity());
        mModuleId = getArguments().getLong("module_id");
        mModuleTypeId = getArguments().getLong("module_type_id");
        // -1 means no selection. The module and type IDs default to 0 when absent.
        mSelectedItemId = getArguments().getLong("selected_item_id", -1);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
        mCallbacks = null;
    }
    
    /**
     * Stays 1 until setLanguageId is called, which subclasses do when applying the app settings.
     */
    private int currentLanguageId = 1;
    
    public int getCurrentLanguageId() {
        return currentLanguageId;
    }

    public void setLanguageId(int currentLanguageId) {
        this.currentLanguageId = currentLanguageId;
    }

    // {{{ DataSourceDelegate implementation
    
    protected DataSource mDataSource;

    @Override
    public void onStartRequestingForPackage() {
        // mCallbacks is used without a null check, so these callbacks expect the fragment to be
        // attached.
        mCallbacks.onNeedUpdateProgressVisibility(mDataSource);
    }

    @Override
    public void onPackageReady(GetCompressedPackageResponse packageData, boolean isLoadStarted) {
        AppUtils.logInfo("BaseItemListFragment: onPackageReady(). Version = " + packageData.getContentVersion());

        // Skipped once detached, because launching the update dialog needs a host activity.
        if (mActivity != null){
            UpdateDialogActivity.tryLaunchActivity(mActivity, packageData, isLoadStarted);
        }
    }

    @Override
    public void onStartLoadingPackage() {
        mCallbacks.onNeedUpdateProgressVisibility(mDataSource);
    }

    /**
     * Left empty, because the extended progress callback below is the one that refreshes progress.
     */
    @Override
    public void onLoadingProgressSimple(int percent) {
    }
    
    @Override
    public void onLoadingProgressEx(int stage, int percentToAll, int percentInStage, int elements) {
        mCallbacks.onNeedUpdateProgressVisibility(mDataSource);
    }
    
    @Override
    public void onStartPackageDataProcessing() {
    }
    
    @Override
    public boolean onLoadPackageSucceeded(List<Map<String, long[]>> idList, boolean needSettingsRefresh) {
        mCallbacks.onNeedUpdateProgressVisibility(mDataSource);
        
        if (needSettingsRefresh) {
            mCallbacks.onNeedReloadAppSettings();
        }
        
        // The base never asks for a content reload. Subclasses take this value as their starting
        // point.
        return false;
    }

    @Override
    public void onLoadPackageFailure(String errorDescription) {
        mCallbacks.onNeedUpdateProgressVisibility(mDataSource);
    }

    @Override
    public void onModulesSelected(List<HotelModule> modulesList, long moduleIdToSelect) {
    }

    @Override
    public void onItemSelected(List<ModuleItemBasic> items, List<HotelModule> dependedModules) {
    }

    // }}}
}
